/*
 * Runs LiteSignUpFlow under Robolectric against the HTTP backend that BackendStandIn.start()
 * returns, with a SetupCodeViewModel on its own Default-dispatcher scope. It taps through to the
 * phone step, reads the code the backend recorded as sent, types it in and waits for the terms
 * text. tap, type and settleUntil wait for each node before acting, idling the main looper between
 * checks so the flow's calls can come back to it.
 */
package com.garnevel.core.litesignup

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.garnevel.core.provisioning.InMemorySecureStore
import com.garnevel.core.provisioning.ProvisioningClient
import com.garnevel.core.provisioning.ProvisioningStore
import com.garnevel.core.setupui.SetupCodeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

/**
 * A new shop owner signs in on the Lite sign-up against the backend stand-in: the code goes out
 * through the back office to the phone typed in, and the terms it then shows are the back
 * office's own (EulaGate).
 */
@RunWith(RobolectricTestRunner::class)
class SignUpSignInJobTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * One backend per test instance, stopped in tearDown.
     */
    private val backend = BackendStandIn.start()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun tearDown() {
        // The scope is cancelled before the backend stops.
        scope.cancel()
        backend.stop()
    }

    @Test
    fun theSignInCodeGoesThroughTheBackOfficeAndItsTermsFollow() {
        compose.setContent {
            LiteSignUpFlow(
                kind = LiteKind.MixedRice,
                defaultServerUrl = backend.baseUrl,
                setupViewModel = {
                    SetupCodeViewModel(
                        scope, ProvisioningClient(), ProvisioningStore(InMemorySecureStore()), backend.baseUrl,
                        acceptedModes = setOf("MixedRice"), onConfirmed = { _, _ -> "" },
                    )
                },
                onProvision = {},
                onPinEntered = {},
            )
        }
        tap("signupStart")
        tap("shopType-campur")
        tap("signupTypesContinue")
        type("signupPhone", "0123456789")
        tap("signupSendCode")
        // Reads sentCodes under backend.state's lock, since the backend's side writes it.
        settleUntil { synchronized(backend.state) { backend.sentCodes.isNotEmpty() } && shown(hasTestTag("signupCode")) }
        // single fails if other than exactly one code was sent.
        val sent = synchronized(backend.state) { backend.sentCodes.values.single() }
        assertEquals("+60123456789", sent.to)

        // Types the very code the backend sent.
        type("signupCode", sent.code)
        tap("signupVerify")
        settleUntil { shown(hasText("Terms of Use for Shops")) }
        settleUntil { shown(hasText("You are responsible for the devices set up under your shop", substring = true)) }
    }

    private fun tap(tag: String) {
        settleUntil { shown(hasTestTag(tag)) }
        val node = compose.onAllNodes(hasTestTag(tag), useUnmergedTree = true)[0]
        // performScrollTo fails when the node has no scrollable parent; that failure is ignored.
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    private fun type(tag: String, text: String) {
        settleUntil { shown(hasTestTag(tag)) }
        // performTextReplacement replaces what the field holds instead of appending to it.
        compose.onAllNodes(hasTestTag(tag))[0].performTextReplacement(text)
        compose.waitForIdle()
    }

    private fun shown(matcher: SemanticsMatcher): Boolean =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets the sign-up's HTTP calls come back to the main thread until [done], or fails. */
    private fun settleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Throws after 15 seconds unless a caller passes another timeout.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting on the screen")
            // Runs the main looper's queued work, then Compose's, before checking again.
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }
}
