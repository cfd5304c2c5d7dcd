/*
 * Renders LiteSettingsScreen against a fake Host that implements LiteSettingsActions and holds a
 * MutableStateFlow. The screen collects that flow, so each action that updates it recomposes the
 * screen. Only selectPrinterMode, onServerUrlChange and save change anything; the other actions do
 * nothing or return fixed values. The screen also needs a LanguageController and an
 * UpdateController, built here so that no update can install. The test visits the technician,
 * printer and language pages in turn, going back to the list between them, and checks the language
 * through a second controller built under the same name.
 */
package com.garnevel.core.posui.settings

import android.content.Context
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.garnevel.core.appupdate.ApkInstaller
import com.garnevel.core.appupdate.AppDistribution
import com.garnevel.core.appupdate.InstallResult
import com.garnevel.core.appupdate.UpdateChecker
import com.garnevel.core.appupdate.UpdateController
import com.garnevel.core.appupdate.UpdateDownloader
import com.garnevel.core.appupdate.UpdateReminderStore
import com.garnevel.core.i18n.AppLanguage
import com.garnevel.core.i18n.LanguageController
import com.garnevel.core.model.PaperSize
import com.garnevel.core.model.ThaiTextMode
import com.garnevel.core.posui.R
import com.garnevel.core.posui.printing.PrinterMode
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The settings screen saves what the cashier sets: the server address typed on the technician
 * page, the printer chosen on the printer page, and the language, which outlives the screen.
 */
@RunWith(RobolectricTestRunner::class)
class LiteSettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** The host side: keeps the state the screen shows and what was saved. */
    private class Host : LiteSettingsActions {
        // Starts loaded with an existing server address, so the field must be cleared before the
        // new one is typed.
        val state = MutableStateFlow(LiteSettingsState(loaded = true, serverUrl = "https://old.example"))
        // Set only by save, so it holds what was saved rather than every keystroke.
        var savedUrl: String? = null
        override fun refreshPrinters() {}
        // Writing the mode into the flow both recomposes the screen and lets the test read the
        // choice back from host.state.
        override fun selectPrinterMode(mode: PrinterMode) = state.update { it.copy(printerMode = mode) }
        override fun selectBluetoothPrinter(address: String) {}
        override fun testPrinter() {}
        override fun selectPaperSize(size: PaperSize) {}
        override fun selectReceiptDesign(receiptDesignId: UUID) {}
        override fun selectThaiTextMode(mode: ThaiTextMode) {}
        override fun selectThaiCodePage(page: Int) {}
        override fun printThaiCodePageTest() {}
        override fun resetToDefault() {}
        override fun backOfficeUrl(): String = ""
        // Each edit goes into state, and save reads it from there; an edit that skipped this would
        // never be saved.
        override fun onServerUrlChange(value: String) = state.update { it.copy(serverUrl = value) }
        override fun save() {
            savedUrl = state.value.serverUrl
            // Setting the status to Saved is what makes the screen show the saved message asserted
            // later.
            state.update { it.copy(serverUrlStatus = ServerUrlStatus.Saved) }
        }
        override suspend fun syncNow(): LiteSyncResult = LiteSyncResult(0, 0)
        override fun resetDevice() {}
    }

    @Test
    fun serverAddressPrinterAndLanguageAreSaved() {
        val host = Host()
        // The name passed here is reused at the end to build a second controller that must see the
        // same language.
        val language = LanguageController(context, "settings_test")
        // Needed only because the screen takes one; this test does not check for or install
        // updates.
        val updates = UpdateController(
            scope = CoroutineScope(Dispatchers.Unconfined),
            checker = UpdateChecker(OkHttpClient(), "http://127.0.0.1:9/manifest.json"),
            downloader = UpdateDownloader(OkHttpClient()),
            installer = object : ApkInstaller {
                // Throws if an install is ever attempted.
                override suspend fun install(apk: File): InstallResult = error("no installs here")
            },
            installedVersionCode = 1,
            downloadDir = context.cacheDir,
            reminderStore = object : UpdateReminderStore {
                // Reports that "later" has never been chosen for the installed version, and drops
                // any count the controller stores.
                override fun latersUsed(installedVersionCode: Int): Int = 0
                override fun setLatersUsed(installedVersionCode: Int, count: Int) {}
            },
            distribution = AppDistribution.PLAY_STORE,
        )
        compose.setContent {
            val state by host.state.collectAsState()
            LiteSettingsScreen(state, true, language, updates, host, onBack = {}, onManageItems = {}, itemsTitle = "Items")
        }

        // The entries may lie below the visible area, so each is scrolled into view before it is
        // clicked.
        compose.onNodeWithTag("settingsTechnician").performScrollTo().performClick()
        // Removes the old address; typed text would otherwise be added to it.
        compose.onNodeWithTag("settingsServerUrl").performScrollTo().performTextClearance()
        compose.onNodeWithTag("settingsServerUrl").performTextInput("http://127.0.0.1:8080")
        compose.onNodeWithTag("btnServerSave").performScrollTo().performClick()
        assertEquals("http://127.0.0.1:8080", host.savedUrl)
        compose.onNodeWithText(context.getString(R.string.lite_settings_server_saved)).assertIsDisplayed()

        // Back returns to the settings list so the next page can be opened.
        compose.onNodeWithTag("btnSettingsBack").performClick()
        compose.onNodeWithTag("settingsPrinter").performScrollTo().performClick()
        compose.onNodeWithTag("printerMode-Bluetooth").performScrollTo().performClick()
        assertEquals(PrinterMode.Bluetooth, host.state.value.printerMode)

        compose.onNodeWithTag("btnSettingsBack").performClick()
        compose.onNodeWithTag("settingsLanguage").performScrollTo().performClick()
        compose.onNodeWithTag("lang-th").performScrollTo().performClick()
        assertEquals(AppLanguage.Thai, language.language.value)
        // A fresh controller under the same name reads Thai, so the choice was stored and not just
        // held in memory.
        assertEquals(AppLanguage.Thai, LanguageController(context, "settings_test").language.value)
    }
}
