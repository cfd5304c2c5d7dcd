package com.garnevel.shell

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.backend.BackendStandIn
import stubs.camera.CameraStandIn
import stubs.printer.EscPosRecorder
import woyou.aidlservice.jiuiv5.IWoyouService
import woyou.aidlservice.jiuiv5.RecordingWoyouService

/**
 * AppShell's handle on the stand-ins in stubs/: the backend, a network printer on a loopback port
 * (the seed's printer settings point at it) and the built-in printer's vendor service. The device
 * presents itself as a SUNMI T2, the counter the apps' built-in printer and drawer code is for,
 * so the apps bind the recording service in place of the vendor's. As in a shop, the device is on
 * the shop's Wi-Fi, with internet and validated, from the start.
 */
object StandIns {
    private var network: EscPosRecorder? = null
    private val builtIn = RecordingWoyouService()

    fun startBackend(): Any? {
        installBuiltInPrinter()
        wifi(true)
        // As a device's decoder, Robolectric's reads no picture out of bytes that are none (it
        // would draw them as a blank one).
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        val printer = EscPosRecorder.start().also { network = it }
        return BackendStandIn.start(printerAddress = printer.address)
    }

    fun baseUrl(backend: Any?): String? = (backend as? BackendStandIn)?.baseUrl

    /** The last sign-in or reset code the stand-in sent (as a text message or e-mail would deliver it). */
    fun lastSentCode(backend: Any?): String? =
        (backend as? BackendStandIn)?.let { synchronized(it.state) { it.sentCodes.values.lastOrNull()?.code } }

    /** The id of the newest refund request the stand-in holds (the top of the back office's list). */
    fun lastRefundRequest(backend: Any?): String? =
        (backend as? BackendStandIn)?.let { synchronized(it.state) { it.refundRequests.keys.lastOrNull() } }

    /** The code of the last counter-receive session the stand-in opened (the code the counter's QR carries). */
    fun lastCounterCode(backend: Any?): String? =
        (backend as? BackendStandIn)?.let { Regex("counter session (\\S+)").findAll(it.dump()).lastOrNull()?.groupValues?.get(1) }

    fun stop(backend: Any?) {
        // The drains' locks are process-wide (companion objects) and outlive a test. A drain still
        // running on an app's main-thread scope ends only while the main looper runs, and
        // Robolectric drops what is left on it before the next test, which would leave the lock
        // held and every later drain in the JVM waiting. So drains in flight finish here first.
        val locks = drainLocks()
        val end = System.currentTimeMillis() + 15_000
        while (locks.any { it.isLocked } && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        (backend as? BackendStandIn)?.stop()
        network?.stop()
    }

    private fun drainLocks(): List<kotlinx.coroutines.sync.Mutex> =
        listOf(com.garnevel.service.lite.di.ServiceDesk::class.java, com.garnevel.core.sync.SaleDrainCoordinator::class.java)
            .map { it.getDeclaredField("drainMutex").apply { isAccessible = true }.get(null) as kotlinx.coroutines.sync.Mutex }

    fun printed(): String = buildString {
        network?.let { appendJobs("network printer ${it.address}", it) }
        appendJobs("built-in printer (vendor print service)", builtIn.recorder)
    }

    /**
     * The back office goes out of reach, or comes back: the device loses its network, or gets it
     * back, so the apps' network watchers hear it as on a device and work waiting on a connection
     * (the apps' drains) waits, or runs.
     */
    fun reachable(backend: Any?, on: Boolean) {
        (backend as? BackendStandIn)?.unreachable = !on
        wifi(on)
    }

    /**
     * The device's Wi-Fi comes up (with internet, validated) or goes: Robolectric's connectivity
     * service posts each network callback its onAvailable and onCapabilitiesChanged, or its onLost.
     * It tells a callback of a network only once the network changes after the callback was
     * registered (a device tells it at once), so before the network goes each is told it once more.
     */
    private fun wifi(up: Boolean) {
        val connectivity = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java) ?: return
        val shadow = shadowOf(connectivity)
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        if (up) {
            shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            shadow.setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        } else {
            val network = connectivity.activeNetwork ?: return
            shadow.setNetworkCapabilities(network, capabilities)
            shadow.setActiveNetworkInfo(null)
            shadow.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        }
    }

    fun state(backend: Any?): String = (backend as? BackendStandIn)?.dump() ?: "(no backend stand-in)"

    /**
     * The camera app: each picture request [activity] started is taken by the camera stand-in and its
     * answer delivered back. The photo FileProvider, which Robolectric doesn't start from the manifest,
     * is started first so the picture can be written into the uri the app handed over.
     */
    fun answerCamera(activity: android.app.Activity) {
        val shadow = shadowOf(activity)
        while (shadow.peekNextStartedActivityForResult()?.intent?.let(CameraStandIn::handles) == true) {
            val started = shadow.nextStartedActivityForResult
            val authority = "${activity.packageName}.fileprovider"
            if (activity.contentResolver.acquireContentProviderClient(authority)?.also { it.close() } == null) {
                Robolectric.setupContentProvider(FileProvider::class.java, authority)
            }
            shadow.receiveResult(started.intent, CameraStandIn.shoot(activity, started.intent), CameraStandIn.preview(started.intent))
        }
    }

    /**
     * An HTTP call to the backend stand-in as the first device set up (its token): what a customer's
     * app or the store's back office would send while the app runs. Returns the status and body.
     */
    fun call(backend: Any?, method: String, path: String, body: String): String {
        val standIn = backend as? BackendStandIn ?: return "(no backend stand-in)"
        val http = java.net.URL(standIn.baseUrl + path).openConnection() as java.net.HttpURLConnection
        http.requestMethod = method
        synchronized(standIn.state) { standIn.state.tokens.keys.firstOrNull() }?.let { http.setRequestProperty("Authorization", "Bearer $it") }
        if (body.isNotBlank()) {
            http.doOutput = true
            http.setRequestProperty("Content-Type", "application/json")
            http.outputStream.use { it.write(body.toByteArray()) }
        }
        val reply = (if (http.responseCode < 400) http.inputStream else http.errorStream)?.use { String(it.readBytes()) }.orEmpty()
        return "${http.responseCode} $reply"
    }

    private fun installBuiltInPrinter() {
        ShadowBuild.setManufacturer("SUNMI")
        ShadowBuild.setModel("T2")
        val app = ApplicationProvider.getApplicationContext<Application>()
        val component = ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.WoyouService")
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(IWoyouService.Stub.DESCRIPTOR))
        shadowOf(app).setComponentNameAndServiceForBindService(component, builtIn)
    }

    private fun StringBuilder.appendJobs(name: String, recorder: EscPosRecorder) {
        val jobs = recorder.jobs()
        appendLine("$name: ${jobs.size} job(s), drawer kicks ${recorder.drawerKicks.size}, drawer ${if (recorder.drawerOpen) "open" else "closed"}")
        jobs.forEachIndexed { i, job ->
            appendLine("--- job ${i + 1} (${job.bytes.size} bytes)")
            // Control bytes dropped; feature/printing's EscPosTextDecoder (Thai code page too)
            // replaces this once feature/printing is in the build.
            appendLine(String(job.readable, Charsets.ISO_8859_1).filter { it == '\n' || it >= ' ' }.trimEnd())
        }
    }
}
