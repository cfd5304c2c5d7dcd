package com.garnevel.shell

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.pluginapi.config.GlobalConfigProvider
import java.io.File

/**
 * The start: runs one app under Robolectric the way Android would, against the backend stand-in
 * (stubs/backend) started in-process on a loopback port, and reads commands from -Dscript=FILE
 * (or standard input when no file is given):
 *
 *   screen            the visible texts and test tags of the Compose semantics tree
 *   tap TEXT          click the first node whose text, content description or test tag is TEXT
 *   hold TEXT         long-press that node instead
 *   type LABEL TEXT   type TEXT into the text field labelled LABEL (quote a LABEL with spaces: "Server URL")
 *   keys TEXT         send TEXT and Enter to the activity as key presses, the way a wedge scanner types
 *   back              the system back
 *   wait MS           let MS milliseconds of real and main-looper time pass
 *   idle MS           let MS milliseconds of device time pass at once, no real time (the main looper's,
 *                     the stock apps' session and the composition clocks), as a device left idle
 *   link URL          open the app with a VIEW intent for URL (setup and launch links); in any command
 *                     http://127.0.0.1:PORT (or http://localhost:PORT) stands for the backend stand-in's base URL
 *                     SENTCODE for the last code the stand-in sent by text message or e-mail,
 *                     COUNTERCODE for the code of the last counter-receive session it opened, and
 *                     REFUNDREQUEST for the id of the newest refund request it holds
 *   pick FILE         the gallery or file picker the last tap opened hands back FILE (a content uri telling
 *                     the file's name, size and type, as the system's picker does)
 *   offline / online  the device loses its network and the backend stand-in drops every connection /
 *                     the network comes back and the stand-in answers again (same state and tokens);
 *                     the device starts online, on the shop's Wi-Fi, as in a shop
 *   printed           what the printer stand-ins received
 *   server            the backend stand-in's stored state
 *   call METHOD PATH [JSON]  an HTTP call to the backend stand-in as the app's device (an online-shop
 *                     order placed by a customer, a back-office switch or decision)
 *
 * Run: mvn -q test -Dtest=AppShell -Dapp=coffee -Dscript=FILE [-Dqualifiers=w360dp-h800dp]. Each command prints the screen after it;
 * a command that finds nothing fails the run. At a phone's width (w360dp-h800dp) a dialog with a text field
 * never gets idle (count's manual entry and new product, quick-receive's supplier edit abort with "Compose did
 * not get idle"); at w600dp-h800dp they run.
 */
@RunWith(AppShell.Runner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    shadows = [ShadowWorkManagerImpl::class, ShadowCredentialManager::class],
    // The stock apps' session reads the looper's clock, which `idle` moves.
    instrumentedPackages = ["androidx.work.impl", "com.garnevel.core.stockops.session"],
)
class AppShell {

    /** One app of the family: its Application and the activity its launcher opens. */
    data class App(val application: String, val launcher: String)

    // Robolectric 4.18 no longer asks buildGlobalConfig: the app's Application goes in through the
    // global config provider, else every app ran under a plain android.app.Application.
    class Runner(klass: Class<*>) : RobolectricTestRunner(
        klass,
        defaultInjector().bind(GlobalConfigProvider::class.java, GlobalConfigProvider { globalConfig() }).build(),
    )

    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<ComponentActivity>? = null
    private var backend: Any? = null

    @Test
    fun run() {
        val app = APPS.getValue(appName())
        // The package's robolectric.properties (the counter's landscape screen) outranks the global config: -Dqualifiers is applied here.
        System.getProperty("qualifiers").orEmpty().takeIf { it.isNotBlank() }?.let(RuntimeEnvironment::setQualifiers)
        backend = StandIns.startBackend()
        StandIns.baseUrl(backend)?.let { println("backend stand-in: $it") }
        try {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            // A launcher of the test sources (the online orders example) is not in the manifest.
            shadowOf(context.packageManager).addActivityIfNotPresent(android.content.ComponentName(context, app.launcher))
            launch(Intent(Intent.ACTION_MAIN).setClassName(context, app.launcher))
            val script = System.getProperty("script").orEmpty()
            val lines = if (script.isNotBlank()) File(script).readLines() else generateSequence(::readLine).toList()
            val base = StandIns.baseUrl(backend)
            for (raw in lines) {
                // A script names the stand-in as http://127.0.0.1:PORT; its port is picked per run.
                val line = raw.trim().let {
                    if (base != null) it.replace("http://127.0.0.1:PORT", base).replace("http://localhost:PORT", base.replace("127.0.0.1", "localhost")) else it
                }.let { if ("SENTCODE" in it) it.replace("SENTCODE", StandIns.lastSentCode(backend).orEmpty()) else it }
                    .let { if ("COUNTERCODE" in it) it.replace("COUNTERCODE", StandIns.lastCounterCode(backend).orEmpty()) else it }
                    .let { if ("REFUNDREQUEST" in it) it.replace("REFUNDREQUEST", StandIns.lastRefundRequest(backend).orEmpty()) else it }
                if (line.isEmpty() || line.startsWith("#")) continue
                println("> $line")
                command(line)
                settle(100)
                printScreen()
            }
        } finally {
            scenario?.close()
            StandIns.stop(backend)
        }
    }

    private fun command(line: String) {
        val (verb, rest) = line.split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "screen" -> Unit
            "tap" -> {
                // A lazy list composes only what is in view: the lists are scrolled to the node first.
                if (compose.onAllNodes(named(rest), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
                    val lists = compose.onAllNodes(hasScrollToNodeAction())
                    lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(named(rest)) } }
                }
                val nodes = compose.onAllNodes(named(rest), useUnmergedTree = true).fetchSemanticsNodes()
                if (nodes.isEmpty()) throw AssertionError("tap: nothing named \"$rest\" on the screen")
                val node = compose.onAllNodes(named(rest), useUnmergedTree = true)[0]
                // A node below the fold of a scrolling screen is brought into view first.
                runCatching { node.performScrollTo() }
                node.performClick()
                // A tap that asked for a picture gets one from the camera stand-in.
                currentActivity()?.let(StandIns::answerCamera)
            }
            "hold" -> {
                if (compose.onAllNodes(named(rest), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) throw AssertionError("hold: nothing named \"$rest\" on the screen")
                compose.onAllNodes(named(rest), useUnmergedTree = true)[0].performTouchInput { longClick() }
            }
            "type" -> {
                val (label, text) = splitLabel(rest)
                val field = hasSetTextAction() and (named(label) or hasText(label, substring = true, ignoreCase = true))
                val nodes = compose.onAllNodes(field).fetchSemanticsNodes()
                if (nodes.isEmpty()) throw AssertionError("type: no text field labelled \"$label\"")
                compose.onAllNodes(field)[0].performTextReplacement(text)
            }
            "keys" -> {
                val activity = currentActivity() ?: throw AssertionError("keys: no activity")
                val map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                val events = map.getEvents(rest.toCharArray()).orEmpty().toList() +
                    listOf(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER), KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
                events.forEach { activity.dispatchKeyEvent(it) }
            }
            "back" -> currentActivity()?.onBackPressedDispatcher?.onBackPressed()
                ?: throw AssertionError("back: no activity")
            "wait" -> {
                settle(rest.toLongOrNull() ?: throw AssertionError("wait: MS expected"))
                // The app relaunched itself from scratch (after a launch link or a reset), or handed
                // over to another activity and finished (the retail host's modes): follow it.
                val started = startedActivities()
                val finished = runCatching { var f = true; scenario?.onActivity { f = it.isFinishing }; f }.getOrDefault(true)
                (started.lastOrNull { it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 }
                    ?: started.lastOrNull()?.takeIf { finished })?.let {
                    scenario?.close()
                    launch(it)
                }
            }
            "idle" -> {
                var left = rest.toLongOrNull() ?: throw AssertionError("idle: MS expected")
                // In steps of a second, so the apps' polls and countdowns run in their order.
                while (left > 0) {
                    val step = minOf(left, 1_000L)
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
                    compose.mainClock.advanceTimeBy(step)
                    left -= step
                }
            }
            "link" -> {
                val context = ApplicationProvider.getApplicationContext<android.content.Context>()
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(rest)).setPackage(context.packageName)
                val target = context.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
                    ?: APPS.getValue(appName()).launcher
                scenario?.close()
                launch(intent.setClassName(context, target))
                // A link handler that finishes at once (LaunchLinkActivity) hands over to the app it starts.
                if (scenario?.state == Lifecycle.State.DESTROYED) startedActivities().lastOrNull()?.let { launch(it) }
            }
            "pick" -> {
                val activity = currentActivity() ?: throw AssertionError("pick: no activity")
                val file = File(rest).takeIf { it.isFile } ?: throw AssertionError("pick: no file \"$rest\"")
                if (shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action !in PICKERS) throw AssertionError("pick: no picker open")
                val picker = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, Intent().setData(PickedFiles.uri(file)))
            }
            "printed" -> println(StandIns.printed())
            "server" -> println(StandIns.state(backend))
            "offline", "online" -> StandIns.reachable(backend, verb == "online")
            "call" -> {
                val parts = rest.split(Regex("\\s+"), limit = 3)
                println(StandIns.call(backend, parts[0], parts.getOrElse(1) { "" }, parts.getOrElse(2) { "" }))
            }
            else -> throw AssertionError("unknown command \"$verb\"")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent) {
        scenario = ActivityScenario.launch<ComponentActivity>(intent)
        settle(300)
    }

    /** The activities the app started since the last look, oldest first. */
    private fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity }.toList()

    private fun currentActivity(): ComponentActivity? {
        var found: ComponentActivity? = null
        scenario?.onActivity { found = it }
        return found
    }

    /** Lets real time pass for the app's background work (HTTP to the stand-in) and runs the main looper. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            // Composition delays (a screen's arming or idle timers) run on the test clock, not the looper's.
            compose.mainClock.advanceTimeBy(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun printScreen() {
        val roots = compose.onAllNodes(isRoot()).fetchSemanticsNodes()
        val out = StringBuilder()
        roots.forEach { walk(it, 0, out) }
        println(out.ifEmpty { "(nothing on the screen)" })
    }

    private fun walk(node: SemanticsNode, depth: Int, out: StringBuilder) {
        val c = node.config
        val parts = buildList {
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }?.takeIf { it.isNotBlank() }?.let { add(it) }
            c.getOrNull(SemanticsProperties.EditableText)?.text?.let { add("[$it]") }
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { add("($it)") }
            c.getOrNull(SemanticsProperties.TestTag)?.let { add("#$it") }
        }
        if (parts.isNotEmpty()) out.append("  ".repeat(depth)).append(parts.joinToString(" ")).append('\n')
        node.children.forEach { walk(it, if (parts.isEmpty()) depth else depth + 1, out) }
    }

    private fun named(name: String): SemanticsMatcher =
        hasText(name) or hasContentDescription(name) or hasTestTag(name)

    private fun splitLabel(rest: String): Pair<String, String> =
        if (rest.startsWith("\"")) {
            val end = rest.indexOf('"', 1)
            rest.substring(1, end) to rest.substring(end + 1).trim()
        } else {
            rest.substringBefore(' ') to rest.substringAfter(' ', "")
        }

    companion object {
        fun globalConfig(): Config {
            val app = APPS[appName()] ?: error("unknown -Dapp=${appName()}; one of ${APPS.keys}")
            @Suppress("UNCHECKED_CAST")
            val application = runCatching { Class.forName(app.application) as Class<out android.app.Application> }
                .getOrElse { throw IllegalStateException("-Dapp=${appName()}: ${app.application} is not in the build yet", it) }
            // -Dqualifiers=w360dp-h800dp gives a screen of a handheld's size; Robolectric's default is smaller.
            val qualifiers = System.getProperty("qualifiers").orEmpty()
            return Config.Builder().setApplication(application)
                .apply { if (qualifiers.isNotBlank()) setQualifiers(qualifiers) }
                .build()
        }

        /** The gallery and file pickers' actions (GetContent, OpenDocument, PickVisualMedia and the like). */
        private val PICKERS = setOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_PICK, android.provider.MediaStore.ACTION_PICK_IMAGES)

        fun appName(): String = System.getProperty("app")?.takeIf { it.isNotBlank() } ?: "coffee"

        val APPS = mapOf(
            "coffee" to App("com.garnevel.coffee.lite.CoffeeApp", "com.garnevel.coffee.lite.MainActivity"),
            "qsr" to App("com.garnevel.qsr.lite.QsrLiteApp", "com.garnevel.qsr.lite.MainActivity"),
            "mixedrice" to App("com.garnevel.mixedrice.lite.NasiCampurApp", "com.garnevel.mixedrice.lite.MainActivity"),
            "fullservice" to App("com.garnevel.fullservice.lite.FnbFullApp", "com.garnevel.fullservice.lite.MainActivity"),
            "service" to App("com.garnevel.service.lite.ServiceLiteApp", "com.garnevel.service.lite.MainActivity"),
            "retail" to App("com.garnevel.retail.lite.RetailApp", "com.garnevel.retail.lite.MainActivity"),
            "waiter" to App("com.garnevel.retail.lite.RetailApp", "com.garnevel.retail.lite.host.CombinedWaiterActivity"),
            "count" to App("com.garnevel.count.CountApp", "com.garnevel.count.MainActivity"),
            "quickreceive" to App("com.garnevel.quickreceive.QuickReceiveApplication", "com.garnevel.quickreceive.MainActivity"),
            "shelf" to App("com.garnevel.shelf.ShelfApplication", "com.garnevel.shelf.MainActivity"),
            "stockaudit" to App("com.garnevel.stockaudit.StockAuditApplication", "com.garnevel.stockaudit.MainActivity"),
            "onlineorders" to App("android.app.Application", "com.garnevel.shell.OnlineOrdersExample"),
        )
    }
}

/** The system picker's side of `pick`: a picked file by a content uri that tells its name, size and type. */
internal class PickedFiles : android.content.ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): android.database.Cursor {
        val file = File(uri.path!!)
        val columns = projection ?: arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE)
        return android.database.MatrixCursor(columns).apply {
            addRow(columns.map { if (it == android.provider.OpenableColumns.SIZE) file.length() else if (it == android.provider.OpenableColumns.DISPLAY_NAME) file.name else null })
        }
    }

    override fun getType(uri: Uri): String = TYPES[uri.path.orEmpty().substringAfterLast('.').lowercase()] ?: "application/octet-stream"

    override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        private const val AUTHORITY = "com.garnevel.shell.picked"
        private val TYPES = mapOf("png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "webp" to "image/webp",
            "csv" to "text/csv", "txt" to "text/plain", "pdf" to "application/pdf")

        fun uri(file: File): Uri {
            val uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()
            org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(AUTHORITY, PickedFiles())
            shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
            return uri
        }
    }
}
