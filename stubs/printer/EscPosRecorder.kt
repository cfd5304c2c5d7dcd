package stubs.printer

// Stand-in for a LAN receipt/kitchen printer (what core/hardware TcpPrinterConnection talks to on
// port 9100): a loopback TCP server that records the ESC/POS bytes it receives, one job per paper
// cut, kicks its simulated cash drawer on `ESC p` and answers the `DLE EOT 1` drawer-status query.
// Without a socket ([EscPosRecorder] constructor) it records what the vendor print-service
// stand-in (woyou.aidlservice.jiuiv5.RecordingWoyouService) is handed.

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.CopyOnWriteArrayList

class EscPosRecorder private constructor(private val server: ServerSocket?) {

    /** A recorder with no socket, fed through [consume]. */
    constructor() : this(null)

    /** `host:port` to put in a printer's address setting; blank without a socket. */
    val address: String = server?.let { "127.0.0.1:${it.localPort}" }.orEmpty()

    /**
     * One printed job: [bytes] up to and including a paper cut (or the end of the input), and
     * [readable], its text bytes and line feeds alone (in the printer's code page, CP874 for
     * Thai), with `[image WxH]` / `[code]` lines where images and 2D codes were.
     */
    class Job(val bytes: ByteArray, val readable: ByteArray)

    private val jobs = CopyOnWriteArrayList<Job>()
    private val clients = CopyOnWriteArrayList<Socket>()

    /** Drawer kicks received (`ESC p m t1 t2`), as the pin number they pulsed. */
    val drawerKicks = CopyOnWriteArrayList<Int>()

    /** The simulated drawer: opened by a kick, shut by [closeDrawer]. */
    @Volatile
    var drawerOpen: Boolean = false
        private set

    fun jobs(): List<Job> = jobs.toList()

    /** Kicks the drawer open, as a drawer pulse on [pin] does. */
    fun kickDrawer(pin: Int) {
        drawerKicks += pin
        drawerOpen = true
    }

    fun closeDrawer() {
        drawerOpen = false
    }

    fun stop() {
        runCatching { server?.close() }
        clients.forEach { runCatching { it.close() } }
    }

    private fun accept(server: ServerSocket) {
        while (!server.isClosed) {
            val socket = try {
                server.accept()
            } catch (_: SocketException) {
                return
            }
            clients += socket
            Thread({
                try {
                    consume(socket.getInputStream().buffered(), socket.getOutputStream())
                } catch (_: SocketException) {
                    // The device closed the connection.
                } finally {
                    clients -= socket
                    runCatching { socket.close() }
                }
            }, "escpos-recorder-client").apply { isDaemon = true }.start()
        }
    }

    /**
     * Records the ESC/POS stream [input] until it ends, command by command so operands are never
     * taken for commands; status replies go to [output]. The job bytes are kept whole, while the
     * readable copy keeps the text alone.
     */
    fun consume(input: InputStream, output: OutputStream?) {
        val raw = ByteArrayOutputStream()
        val readable = ByteArrayOutputStream()
        fun next(): Int = input.read().also { if (it >= 0) raw.write(it) }
        fun skip(count: Int) {
            repeat(count) { val b = input.read(); if (b < 0) return; raw.write(b) }
        }
        // Whether the job holds anything for the paper, not only drawer and status commands.
        var content = false
        fun finish() {
            if (content) jobs += Job(raw.toByteArray(), readable.toByteArray())
            raw.reset()
            readable.reset()
            content = false
        }
        try {
            while (true) {
                val b = next()
                if (b < 0) break
                var cut = false
                val cmd = if (b == ESC || b == GS || b == DLE || b == FS) next() else -1
                // Text is kept; so is the byte after a lone FS, which is not `FS .` (Kanji off).
                val text = if (cmd < 0) b else if (b == FS && cmd != 0x2E) cmd else -1
                if (text >= 0x20 || text == LF) {
                    readable.write(text)
                    content = true
                }
                when {
                    // Commands with one operand byte, which may look like a command itself.
                    b == ESC && cmd in ESC_ONE_OPERAND || b == GS && cmd in GS_ONE_OPERAND -> next()
                    b == ESC && cmd == 0x70 -> {
                        // ESC p m t1 t2: pulse the drawer pin m.
                        val pin = next()
                        next(); next()
                        kickDrawer(pin)
                    }
                    b == DLE && cmd == 0x04 -> {
                        // DLE EOT n: real-time status. For n = 1 the fixed bits are 0x12 and bit
                        // 0x04 carries the drawer-kick pin level.
                        if (next() == 1 && output != null) {
                            output.write(0x12 or (if (drawerOpen) 0x04 else 0))
                            output.flush()
                        }
                    }
                    b == GS && cmd == 0x56 -> {
                        // GS V m [n]: paper cut; functions A/B (m 65/66) carry a feed amount.
                        val m = next()
                        if (m == 0x41 || m == 0x42) next()
                        cut = true
                    }
                    b == GS && cmd == 0x28 -> {
                        // GS ( fn pL pH data: a 2D code or other function block.
                        next()
                        val len = next() + next() * 256
                        skip(len)
                        readable.write("[code]\n".toByteArray())
                        content = true
                    }
                    b == GS && cmd == 0x76 -> {
                        // GS v 0 m xL xH yL yH data: a raster image band.
                        next(); next()
                        val width = next() + next() * 256
                        val height = next() + next() * 256
                        skip(width * height)
                        readable.write("[image ${width * 8}x$height]\n".toByteArray())
                        content = true
                    }
                }
                if (cut) finish()
            }
        } finally {
            finish()
        }
    }

    companion object {
        private const val ESC = 0x1B
        private const val GS = 0x1D
        private const val DLE = 0x10
        private const val FS = 0x1C
        private const val LF = 0x0A

        /** ESC ! - 3 E J M R a d t */
        private val ESC_ONE_OPERAND = setOf(0x21, 0x2D, 0x33, 0x45, 0x4A, 0x4D, 0x52, 0x61, 0x64, 0x74)

        /** GS ! B H h w */
        private val GS_ONE_OPERAND = setOf(0x21, 0x42, 0x48, 0x68, 0x77)

        /** Starts a recorder listening on a free loopback port. */
        @JvmStatic
        fun start(): EscPosRecorder {
            val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
            val recorder = EscPosRecorder(server)
            Thread({ recorder.accept(server) }, "escpos-recorder").apply { isDaemon = true }.start()
            return recorder
        }
    }
}
