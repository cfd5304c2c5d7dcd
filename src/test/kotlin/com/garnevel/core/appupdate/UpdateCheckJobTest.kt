package com.garnevel.core.appupdate

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.garnevel.coffee.lite.AppConfig
import com.garnevel.core.appupdate.ui.UpdateBanner
import com.garnevel.core.appupdate.ui.UpdateRequiredGate
import com.garnevel.core.litehost.LiteHost
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

/**
 * The coffee counter's update check against the manifest the backend stand-in publishes: the
 * controller is built as the app's container builds it, with the manifest's path on the
 * stand-in, behind the app's own required-update gate.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckJobTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Started as soon as the instance is built. Because JUnit builds one instance per test, this
     * server belongs to a single test and is stopped in tearDown.
     */
    private val backend = BackendStandIn.start()
    /**
     * The controller launches its work on this scope. SupervisorJob keeps one failed child from
     * cancelling its siblings, and Main.immediate runs resumptions at once when already on the
     * main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val http = OkHttpClient()
    private val controller = UpdateController(
        scope,
        UpdateChecker(http, backend.baseUrl + URI(AppConfig.manifestUrl).path),
        UpdateDownloader(http),
        PackageInstallerApkInstaller(context),
        LiteHost.versionCode,
        context.cacheDir,
        SharedPreferencesUpdateReminderStore(context),
    )

    @After
    fun tearDown() {
        // The scope is cancelled before the server stops, so controller work ends first.
        scope.cancel()
        backend.stop()
    }

    @Test
    fun aNewerReleaseShowsTheUpdateBanner() {
        // One version above the installed app makes the release newer. A minSupported of 0 keeps
        // the installed version supported, so the banner appears alongside the counter content.
        publish(versionCode = LiteHost.versionCode + 1, minSupported = 0)
        showApp()
        compose.onNodeWithTag("updateBanner", useUnmergedTree = true).assertIsDisplayed()
        compose.onNodeWithText("Version: 9.9.9", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Counter").assertIsDisplayed()
    }

    @Test
    fun aRequiredReleaseBlocksTheAppBehindTheRequiredUpdateScreen() {
        // Setting minSupported to installed + 1 puts the running version below the floor. The gate
        // then replaces its content, and no "Counter" node may exist at all.
        publish(versionCode = LiteHost.versionCode + 1, minSupported = LiteHost.versionCode + 1)
        showApp()
        compose.onNodeWithTag("btnUpdateRequired", useUnmergedTree = true).assertIsDisplayed()
        assertTrue(compose.onAllNodesWithText("Counter").fetchSemanticsNodes().isEmpty())
    }

    /** The back office publishes a coffee release. */
    private fun publish(versionCode: Int, minSupported: Int) = synchronized(backend.state) {
        backend.state.appReleases.getValue("version.coffee-lite.json")
            .put("versionCode", versionCode).put("versionName", "9.9.9").put("minSupported", minSupported)
    }

    /** The app behind its gate, with the banner the counter screens show; then one check. */
    private fun showApp() {
        // Content is composed before the refresh, so the gate and banner are already on screen
        // when the result lands. runBlocking waits for the check, then waitForIdle lets
        // recomposition settle before the assertions.
        compose.setContent {
            UpdateRequiredGate(controller) {
                Text("Counter")
                UpdateBanner(controller)
            }
        }
        runBlocking { controller.refresh() }
        compose.waitForIdle()
    }
}
