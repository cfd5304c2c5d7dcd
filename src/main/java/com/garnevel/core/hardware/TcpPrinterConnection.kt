/*
 * Sends raw bytes to a network printer over TCP and drives its cash drawer over the same link. One
 * socket is held in a field: it is reused while connected and not closed, and it is closed and
 * forgotten after a failed write. isAvailable only tests reachability with a throwaway socket and
 * never touches the held one. Drawer calls first send an empty array so the socket exists, then
 * write pulse or query bytes.
 */
package com.garnevel.core.hardware

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * LAN (TCP/IP) 接続のプリンターラッパー。
 *
 * [address] は `"ホスト名:ポート"` または IP 直指定で渡す。
 * ├─ ポート省略時は 9100
 * └─ 保持している [socket] が接続済みかつ未 close なら再利用し、そうでなければ新しく接続する
 */
class TcpPrinterConnection(private val address: String) : PrinterConnection, DrawerHardware {

    override val connectionId: String = address
    override val connectionType: PrinterConnectionType = PrinterConnectionType.Network
    override val drawerCapabilities: DrawerCapabilities =
        DrawerCapabilities(true, true)

    private val host: String = address.substringBefore(':')

    private val port: Int = address.substringAfter(':', "9100").toIntOrNull()
        ?: 9100

    private var socket: Socket? = null

    override suspend fun isAvailable(): Boolean = withContext(Dispatchers.IO) {
        try {
            // The probe socket is closed by use right after connecting, so a successful probe
            // leaves no open connection behind.
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), CONNECT_PROBE_MS)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    override suspend fun send(data: ByteArray) {
        withContext(Dispatchers.IO) {
            val s = socket?.takeIf { it.isConnected && !it.isClosed }
                ?: Socket().also { newSocket ->
                    newSocket.connect(InetSocketAddress(host, port), CONNECT_SEND_MS)
                    socket = newSocket
                }
            // Connecting can block for up to 5 seconds, so cancellation is rechecked before any
            // bytes are written.
            currentCoroutineContext().ensureActive()
            dropSocketOnFailure(s) {
                s.getOutputStream().apply {
                    write(data)
                    flush()
                }
            }
        }
    }

    /** A failed write closes and forgets [s], so the next send connects anew. */
    private inline fun dropSocketOnFailure(s: Socket, write: () -> Unit) {
        try {
            write()
        } catch (e: Exception) {
            runCatching { s.close() }
            // The field is cleared only if it still refers to this socket, so a different stored
            // socket is left alone.
            if (socket === s) socket = null
            throw e
        }
    }

    // ─── DrawerHardware 実装 ──────────────────────────────────────────────

    override suspend fun openCashDrawer(pin: Int, onMs: Int, offMs: Int): DrawerOpenResult {
        val pulse = EscPosDrawer.pulse(pin, onMs, offMs)
        sendDrawerBytes(pulse)
        return DrawerOpenResult.Accepted
    }

    override suspend fun readCashDrawerStatus(openWhenHigh: Boolean): DrawerState =
        withContext(Dispatchers.IO) {
            // Writing zero bytes only makes sure a connected socket is stored, connecting first if
            // needed.
            send(ByteArray(0))  // ソケットを確保
            val s = checkNotNull(socket)

            // ソケットに残留データがあれば読み捨て、状態は不明とする
            val ins = s.getInputStream()
            val pending = ins.available()
            // Unread input could be mistaken for the status reply, so it is discarded and no query
            // is sent.
            if (pending > 0) {
                ins.skip(pending.toLong())
                return@withContext DrawerState.Unknown
            }

            sendDrawerBytes(EscPosDrawer.query)
            EscPosDrawer.read(ins, openWhenHigh)
        }

    private suspend fun sendDrawerBytes(bytes: ByteArray) {
        withContext(Dispatchers.IO) {
            send(ByteArray(0))  // ソケットを確保
            val s = checkNotNull(socket)
            currentCoroutineContext().ensureActive()
            dropSocketOnFailure(s) {
                drawerSocketWrite({ s.close() }) {
                    s.getOutputStream().apply {
                        write(bytes)
                        flush()
                    }
                }
            }
        }
    }

    override suspend fun close() {
        withContext(Dispatchers.IO) {
            try {
                socket?.close()
            } catch (e: Exception) {
            }
            // The field is cleared even when close throws, so the next send opens a new
            // connection.
            socket = null
        }
    }

    private companion object {
        /**
         * Timeouts in milliseconds: 3 seconds for the availability probe and 5 seconds for
         * connecting before a send.
         */
        const val CONNECT_PROBE_MS = 3_000
        const val CONNECT_SEND_MS = 5_000
    }
}
