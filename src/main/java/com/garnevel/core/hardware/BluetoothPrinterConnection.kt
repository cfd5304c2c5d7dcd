package com.garnevel.core.hardware

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Classic Bluetooth (RFCOMM/SPP) ESC/POS printer. Receipt AND cash-drawer-kick
 * bytes share one socket — a kick is just bytes written to the open socket.
 */
class BluetoothPrinterConnection(
    private val context: Context,
    private val address: String,
) : PrinterConnection, ReachablePrinterConnection, DrawerHardware {
    /**
     * The Bluetooth address doubles as the connection identifier.
     */
    override val connectionId: String = address
    override val connectionType: PrinterConnectionType = PrinterConnectionType.Bluetooth
    override val drawerCapabilities: DrawerCapabilities =
        DrawerCapabilities(pulse = true, status = true)

    /**
     * The one socket shared by send, drawer kicks and status reads; null until the first
     * successful connect and after close.
     */
    private var socket: BluetoothSocket? = null

    /**
     * True when the adapter is enabled and the printer is bonded. Does not connect;
     * any failure while checking counts as unavailable.
     */
    override suspend fun isAvailable(): Boolean = withContext(Dispatchers.IO) {
        try {
            val adapter = adapter(context) ?: return@withContext false
            if (!adapter.isEnabled) return@withContext false
            // getRemoteDevice throws on a malformed address, which the catch turns into false.
            adapter.getRemoteDevice(address).bondState == BluetoothDevice.BOND_BONDED
        } catch (_: Throwable) {
            // Never let a misbehaving OEM Bluetooth stack crash the app from a status check.
            false
        }
    }

    /**
     * One-shot transport facts for logging after a connect failure — device type,
     * bond state, and address - without connecting.
     */
    fun transportSummary(): String = try {
        val adapter = adapter(context)
        if (adapter == null) {
            "no bluetooth adapter"
        } else if (!adapter.isEnabled) {
            "bluetooth disabled"
        } else {
            val device = adapter.getRemoteDevice(address)
            val type = when (device.type) {
                BluetoothDevice.DEVICE_TYPE_CLASSIC -> "CLASSIC"
                BluetoothDevice.DEVICE_TYPE_LE -> "LE"
                BluetoothDevice.DEVICE_TYPE_DUAL -> "DUAL"
                else -> "UNKNOWN"
            }
            val bond = when (device.bondState) {
                BluetoothDevice.BOND_BONDED -> "BONDED"
                BluetoothDevice.BOND_BONDING -> "BONDING"
                else -> "NONE"
            }
            "type=$type bond=$bond addr=$address"
        }
    } catch (throwable: Throwable) {
        "transport probe failed: ${throwable.javaClass.simpleName}: ${throwable.message}"
    }

    /**
     * A real reachability probe - actually attempt to connect to (or reuse) the
     * printer's Bluetooth socket. Unlike [isAvailable], which only checks the
     * radio and bond state, this exercises the same connect path that [send] and
     * [openCashDrawer] use, and any failure means unreachable.
     */
    override suspend fun probeReachable(): Boolean = withContext(Dispatchers.IO) {
        try {
            connectedSocket()
            true
        } catch (_: Throwable) {
            false
        }
    }

    /** [data] is encoded ESC/POS bytes, written in chunks of [CHUNK_SIZE]. */
    override suspend fun send(data: ByteArray) {
        withContext(Dispatchers.IO) {
            val adapter = adapter(context) ?: throw IOException("Bluetooth is not available on this device.")
            if (!adapter.isEnabled) throw IOException("Bluetooth is disabled.")
            // Unlike connectedSocket, these checks also run when a connected socket is reused, so
            // a disabled radio fails here first.
            cancelDiscoveryQuietly { adapter.cancelDiscovery() }
            val target = connectedSocket().outputStream
            var offset = 0
            while (offset < data.size) {
                // For 2500 bytes the writes are 1024, 1024, then 452.
                val chunk = minOf(CHUNK_SIZE, data.size - offset)
                // Checked between chunks, so cancellation stops before the next write; bytes
                // already flushed stay sent.
                coroutineContext.ensureActive()
                target.write(data, offset, chunk)
                target.flush()
                offset += chunk
            }
        }
    }

    /**
     * Sends the drawer kick pulse for [pin] and reports it as accepted. It does not
     * check whether the drawer actually opened.
     */
    override suspend fun openCashDrawer(
        pin: Int,
        onMs: Int,
        offMs: Int,
    ): DrawerOpenResult {
        val kick = EscPosDrawer.pulse(pin, onMs, offMs)
        sendDrawerBytes(kick)
        // Reached only if the write did not throw; write failures propagate to the caller.
        return DrawerOpenResult.Accepted
    }

    /**
     * Sends [bytes] to the printer in one write over the same socket as [send],
     * without [send]'s isEnabled/cancelDiscovery checks or chunking.
     */
    private suspend fun sendDrawerBytes(bytes: ByteArray) {
        withContext(Dispatchers.IO) {
            val target = connectedSocket()
            coroutineContext.ensureActive()
            drawerSocketWrite(close = { target.close() }, write = {
                val drawerOut = target.outputStream
                drawerOut.write(bytes)
                drawerOut.flush()
            })
        }
    }

    /**
     * Sends the drawer status query and reads the reply through [EscPosDrawer.read],
     * with [openWhenHigh] telling it how to interpret the drawer switch. If unread
     * bytes are already waiting, they are discarded and the state is Unknown.
     */
    override suspend fun readCashDrawerStatus(openWhenHigh: Boolean): DrawerState {
        return withContext(Dispatchers.IO) {
            val input = connectedSocket().inputStream
            // Don't ask if the printer has already volunteered an unprompted status byte.
            val queued = input.available()
            // A stale byte left in the stream would otherwise be read as the reply to the new
            // query.
            if (queued > 0) {
                input.skip(queued.toLong())
                return@withContext DrawerState.Unknown
            }
            // Reuses the socket opened above while it stays connected.
            sendDrawerBytes(EscPosDrawer.query)
            EscPosDrawer.read(input, openWhenHigh)
        }
    }

    override suspend fun close() {
        withContext(Dispatchers.IO) {
            // A failing close still clears the reference, so the next call reconnects.
            runCatching { socket?.close() }
            socket = null
        }
    }

    private suspend fun connectedSocket(): BluetoothSocket {
        // A cached socket is reused only while still connected; a dropped one is replaced by a
        // fresh connect, and the old object is not closed here.
        socket?.takeIf { it.isConnected }?.let { return it }
        val adapter = adapter(context) ?: throw IOException("Bluetooth is not available on this device.")
        if (!adapter.isEnabled) throw IOException("Bluetooth is disabled.")
        // Cancel any in-progress discovery before connecting.
        cancelDiscoveryQuietly { adapter.cancelDiscovery() }
        val remote = adapter.getRemoteDevice(address)
        val candidate = remote.createRfcommSocketToServiceRecord(SPP_UUID)
        val attempt = object : BlockingConnectAttempt {
            override fun connect() {
                candidate.connect()
            }

            override fun close() {
                candidate.close()
            }
        }
        try {
            // BluetoothSocket.connect() blocks with no timeout of its own, so the attempt
            // goes through BluetoothConnectGate, which can also close it.
            BluetoothConnectGate.connect(attempt)
        } catch (throwable: CancellationException) {
            // Rethrown untouched so coroutine cancellation is not wrapped into an IOException and
            // treated as a connect failure.
            throw throwable
        } catch (throwable: Exception) {
            // The failed candidate is closed and never stored, so [socket] keeps its previous
            // value.
            runCatching { candidate.close() }
            // Log the underlying exception along with the transport facts before wrapping it.
            Log.w(TAG, "RFCOMM connect failed (${transportSummary()})", throwable)
            // Falls back to the exception's class name when it has no message.
            val detail = throwable.message ?: throwable::class.java.simpleName
            throw IOException("$detail [${transportSummary()}]", throwable)
        }
        // Stored only after connect returned, so [socket] never holds an unconnected candidate.
        socket = candidate
        return candidate
    }

    companion object {
        private const val TAG = "BtPrinter"
        private const val CHUNK_SIZE = 1024
        /**
         * The standard Serial Port Profile service UUID.
         */
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * Lists paired (bonded) Bluetooth Classic devices that look like
         * printers, sorted by name, so setup can offer them as choices instead
         * of a raw MAC-address text field. Reads only already-bonded devices —
         * no scan, no broadcast receiver.
         *
         * Returns an empty list when Bluetooth is unavailable or disabled, or
         * when reading the devices fails (for example a SecurityException).
         */
        fun bondedPrinters(context: Context): List<BondedBluetoothPrinter> {
            return try {
                val adapter = adapter(context) ?: return emptyList()
                if (!adapter.isEnabled) return emptyList()
                adapter.bondedDevices
                    .filter(::looksLikePrinter)
                    .map { device ->
                        BondedBluetoothPrinter(
                            name = device.name.takeUnless { it.isNullOrBlank() } ?: device.address,
                            address = device.address,
                        )
                    }
                    .sortedBy { it.name.lowercase() }
            } catch (_: Throwable) {
                // SecurityException (permission missing/denied mid-call) or a
                // misbehaving OEM Bluetooth stack — degrade to "no devices shown"
                // rather than crashing the setup screen.
                emptyList()
            }
        }

        private fun adapter(context: Context): BluetoothAdapter? =
            context.getSystemService(BluetoothManager::class.java)?.adapter

        private fun looksLikePrinter(device: BluetoothDevice): Boolean {
            val name = device.name.orEmpty()
            // Null when the device reports no class, which leaves only the name match below.
            val deviceClass = device.bluetoothClass?.majorDeviceClass
            if (deviceClass == BluetoothClass.Device.Major.IMAGING) return true
            // Some receipt printers report an unspecified (0) major device class;
            // accept those rather than hiding them.
            if (deviceClass == 0) return true
            // Case-insensitive substring match, so "POS-58" matches, but so does any name
            // containing "pos".
            return listOf("printer", "pos", "spp", "rpp").any { name.contains(it, ignoreCase = true) }
        }
    }
}
