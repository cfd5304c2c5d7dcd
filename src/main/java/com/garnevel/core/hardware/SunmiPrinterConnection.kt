/*
 * Drives the SUNMI built-in printer and cash drawer by binding the device's print service over
 * AIDL and turning its asynchronous callbacks into suspending results. Each operation switches to
 * the IO dispatcher, gets the service from bound() while holding the Mutex, makes one remote call
 * with a fresh ICallback, and then waits, up to a timeout, for the first callback to complete a
 * CompletableDeferred. bound() and unbind() manage three pieces of shared state together: the
 * service reference, the ServiceConnection and the verified drawer-status flag. close() releases
 * all three. Choosing the service component is left to chooseSunmiPrintService, which works only
 * on the candidates passed to it.
 */
package com.garnevel.core.hardware

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.RemoteException
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * SUNMI's built-in printer, driven through SUNMI's print service
 * (`woyou.aidlservice.jiuiv5.IWoyouService`).
 *
 * The service is resolved to an explicit component first and then bound by
 * that component rather than by action alone.
 */
class SunmiPrinterConnection(context: Context) : PrinterConnection, DrawerHardware {

    /**
     * Binding and unbinding both go through this one context, so unbindService is always called on
     * the same context that made the bindService call.
     */
    private val appContext = context.applicationContext

    override val connectionId: String = "builtin:sunmi"
    override val connectionType: PrinterConnectionType = PrinterConnectionType.BuiltIn

    /** True only on a SUNMI device; does not bind the print service. */
    override suspend fun isAvailable(): Boolean = isSunmiDevice()

    override suspend fun send(data: ByteArray) {
        withContext(Dispatchers.IO) {
            if (!isSunmiDevice()) throw UnsupportedOperationException("Not a SUNMI device.")
            // Only obtaining the service is serialized; the print call itself runs outside the
            // lock.
            val svc = lock.withLock { bound() }

            // null means success; any other value is the error message.
            val outcome = CompletableDeferred<String?>()
            // All callbacks complete the same deferred, and complete() ignores later calls, so
            // whichever of onRunResult, onRaiseException or onPrintResult fires first decides the
            // outcome.
            val callback = object : ICallback.Stub() {
                override fun onRunResult(isSuccess: Boolean) {
                    outcome.complete(if (isSuccess) null else "the SUNMI print service refused the job")
                }

                override fun onReturnString(result: String?) = Unit
                override fun onRaiseException(code: Int, msg: String?) {
                    outcome.complete("SUNMI print service error $code: ${msg ?: "no detail"}")
                }

                override fun onPrintResult(code: Int, msg: String?) {
                    // Code 0 counts as success; for example, code 3 with a null msg becomes "SUNMI
                    // printer error 3: no detail".
                    outcome.complete(if (code == 0) null else "SUNMI printer error $code: ${msg ?: "no detail"}")
                }
            }
            // The bytes go to the service as they are, and the result arrives later through the
            // callback, which is why it is routed through the deferred rather than returned here.
            svc.sendRAWData(data, callback)

            // A missing callback within the timeout is treated as success.
            val failure = withTimeoutOrNull(CALLBACK_TIMEOUT_MS) { outcome.await() }
            if (failure != null) throw IllegalStateException(failure)
        }
    }

    // --- cash drawer ---------------------------------------------------------

    /**
     * Opening needs a SUNMI model with a known drawer layout; reading the state
     * additionally needs [verifiedDrawerStatus], which is reset on [unbind].
     */
    override val drawerCapabilities: DrawerCapabilities
        get() {
            // Opening is judged from the model's layout alone; the status half stays false until
            // readCashDrawerStatus has checked the service version.
            val modelHasLayout = isSunmiDevice() && SunmiDrawerProtocol.layout(Build.MODEL ?: "") != null
            return DrawerCapabilities(
                modelHasLayout,
                verifiedDrawerStatus,
            )
        }

    /**
     * Only pin 0 with the default 50/500 ms pulse is accepted, since the print
     * service controls the drawer timing itself.
     */
    override suspend fun openCashDrawer(pin: Int, onMs: Int, offMs: Int): DrawerOpenResult =
        withContext(Dispatchers.IO) {
            val model = Build.MODEL ?: ""
            if (!isSunmiDevice() || SunmiDrawerProtocol.layout(model) == null) {
                return@withContext DrawerOpenResult.Unsupported(
                    "SUNMI model has no verified drawer interface."
                )
            }
            // Any other request, for example pin 1 or a 100 ms pulse, is rejected instead of being
            // run with the service's own timing.
            if (pin != 0 || onMs != 50 || offMs != 500) {
                return@withContext DrawerOpenResult.Unsupported(
                    "SUNMI drawer timing is controlled by its print service."
                )
            }
            // Support is checked before binding, so unsupported models never start the service on
            // this path.
            val svc = lock.withLock { bound() }
            val outcome = CompletableDeferred<DrawerOpenResult>()
            val callback = object : ICallback.Stub() {
                override fun onRunResult(isSuccess: Boolean) {
                    outcome.complete(
                        if (isSuccess) DrawerOpenResult.Accepted
                        else DrawerOpenResult.Failed("SUNMI refused drawer command.")
                    )
                }

                override fun onReturnString(value: String?) = Unit
                override fun onRaiseException(code: Int, msg: String?) {
                    outcome.complete(DrawerOpenResult.Failed("SUNMI drawer error $code: ${msg.orEmpty()}"))
                }

                override fun onPrintResult(code: Int, msg: String?) {
                    outcome.complete(
                        if (code == 0) DrawerOpenResult.Accepted
                        else DrawerOpenResult.Failed("SUNMI drawer error $code: ${msg.orEmpty()}")
                    )
                }
            }
            // Cancellation is checked just before the remote call, because once the command is
            // sent it cannot be withdrawn.
            currentCoroutineContext().ensureActive()
            val binder = svc.asBinder()
            // A RemoteException leaves it unclear whether the command reached the service, so it
            // becomes Indeterminate rather than Failed.
            val requested = try {
                SunmiDrawerProtocol.open(binder, callback)
            } catch (e: RemoteException) {
                return@withContext DrawerOpenResult.Indeterminate(
                    e.message ?: "SUNMI drawer service disconnected."
                )
            }
            // A false result is reported as Unsupported; true means the command was issued and a
            // callback is awaited.
            if (!requested) {
                return@withContext DrawerOpenResult.Unsupported(
                    "SUNMI service does not implement openDrawer."
                )
            }
            // Unlike send, silence here yields Indeterminate, because the drawer may or may not
            // have opened.
            withTimeoutOrNull(CALLBACK_TIMEOUT_MS) { outcome.await() }
                ?: DrawerOpenResult.Indeterminate("SUNMI did not confirm the drawer command.")
        }

    /**
     * Fails closed: not SUNMI, no layout, or a model/service version pair that
     * [SunmiDrawerProtocol.statusSupported] rejects all report Unsupported.
     */
    override suspend fun readCashDrawerStatus(openWhenHigh: Boolean): DrawerState =
        withContext(Dispatchers.IO) {
            if (!isSunmiDevice()) return@withContext DrawerState.Unsupported
            val model = Build.MODEL ?: ""
            val layout = SunmiDrawerProtocol.layout(model) ?: return@withContext DrawerState.Unsupported
            // The service version is only known after binding, so this path binds even when the
            // answer turns out to be Unsupported.
            val svc = lock.withLock { bound() }
            val version = svc.serviceVersion ?: ""
            // The flag is cached for drawerCapabilities and stays as set until the next read or an
            // unbind.
            verifiedDrawerStatus = SunmiDrawerProtocol.statusSupported(model, version)
            if (!verifiedDrawerStatus) return@withContext DrawerState.Unsupported
            currentCoroutineContext().ensureActive()
            val binder = svc.asBinder()
            return@withContext try {
                SunmiDrawerProtocol.state(binder, layout)
            } catch (_: RemoteException) {
                DrawerState.Unknown
            }
        }

    override suspend fun close() {
        // Holding the lock keeps close from interleaving with a bind in progress.
        lock.withLock { unbind() }
    }

    // --- connection machinery ------------------------------------------------

    private val lock = Mutex()
    /**
     * Non-null from a successful bindService until the next unbind; unbind uses it to release the
     * connection.
     */
    private var binding: ServiceConnection? = null
    /**
     * Set in bound() after onServiceConnected; cleared by unbind and by onServiceDisconnected.
     */
    internal var service: IWoyouService? = null
    private var verifiedDrawerStatus = false

    /** Returns the live service, binding it first if needed; callers hold [lock]. */
    internal suspend fun bound(): IWoyouService {
        // A cached service is reused only while its binder is alive; a dead one falls through to a
        // full rebind.
        service?.let { if (it.asBinder().isBinderAlive) return it }
        // Any stale connection is released first, so only one ServiceConnection is registered at a
        // time.
        unbind()
        val component = resolvePrintService()
            ?: throw IOException(
                "no SUNMI print service on this device -- nothing implements " +
                    "$PRINT_SERVICE_ACTION (${Build.MANUFACTURER} ${Build.MODEL})"
            )

        val deferred = CompletableDeferred<IWoyouService>()
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // Only the first connect matters; a later reconnect completes an already-finished
                // deferred and is ignored, so the next bound() rebinds instead.
                deferred.complete(IWoyouService.Stub.asInterface(binder))
            }
            // Only the reference is dropped; the connection stays registered until unbind.
            override fun onServiceDisconnected(name: ComponentName?) { service = null }
        }
        val started = appContext.bindService(
            Intent(PRINT_SERVICE_ACTION).setComponent(component), conn, Context.BIND_AUTO_CREATE
        )
        if (!started) {
            // runCatching absorbs any error from unregistering a connection that never bound.
            runCatching { appContext.unbindService(conn) }
            throw IOException("the SUNMI print service (${component.packageName}) refused to bind")
        }
        // The connection is stored before waiting, so the timeout path's unbind can release it.
        binding = conn
        val svc = withTimeoutOrNull(BIND_TIMEOUT_MS) { deferred.await() }
            ?: run {
                unbind()
                throw IOException(
                    "the SUNMI print service (${component.packageName}) did not answer in ${BIND_TIMEOUT_MS}ms"
                )
            }
        service = svc
        return svc
    }

    private fun unbind() {
        // Resetting here forces the drawer status to be re-verified against whichever service is
        // bound next.
        verifiedDrawerStatus = false
        binding?.let { runCatching { appContext.unbindService(it) } }
        binding = null
        service = null
    }

    /** Finds the component implementing the print service action, or null. */
    private fun resolvePrintService(): ComponentName? {
        // A failed query becomes an empty list, which leads to the "no SUNMI print service"
        // IOException in bound().
        val candidates = runCatching {
            appContext.packageManager
                .queryIntentServices(Intent(PRINT_SERVICE_ACTION), 0)
                .mapNotNull { resolved ->
                    val si = resolved.serviceInfo ?: return@mapNotNull null
                    // Resolved entries without serviceInfo are dropped.
                    SunmiPrintService(si.packageName, si.name, si.isEnabled)
                }
        }.getOrDefault(emptyList())
        // On a non-SUNMI device this yields null even if a matching service is installed.
        return chooseSunmiPrintService(isSunmiDevice(), candidates)
            ?.let { ComponentName(it.packageName, it.className) }
    }

    companion object {
        /** The AIDL action the print service is bound by. */
        const val PRINT_SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"

        /** The package of SUNMI's print service. */
        const val PRINT_SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5"

        private const val BIND_TIMEOUT_MS = 5_000L
        private const val CALLBACK_TIMEOUT_MS = 3_000L

        /** Checked at runtime against [Build.MANUFACTURER]. */
        fun isSunmiDevice(): Boolean =
            (Build.MANUFACTURER ?: "").uppercase().contains("SUNMI")
    }
}

/**
 * Picks which print service to bind to on a Sunmi device. Only enabled
 * candidates are considered; the `woyou.aidlservice.jiuiv5` package is
 * preferred when present, else the first enabled one is used.
 */
fun chooseSunmiPrintService(
    isSunmiDevice: Boolean,
    candidates: List<SunmiPrintService>,
): SunmiPrintService? {
    // Example: with [other (enabled), woyou (disabled)] this returns other; once woyou is enabled
    // it wins regardless of its position.
    if (!isSunmiDevice) return null
    val enabled = candidates.filter { it.enabled }
    // This literal is the same value as PRINT_SERVICE_PACKAGE.
    return enabled.firstOrNull { it.packageName == "woyou.aidlservice.jiuiv5" }
        ?: enabled.firstOrNull()
}
