package com.garnevel.core.sync

import com.fasterxml.jackson.databind.ObjectMapper
import com.garnevel.core.provisioning.DeviceCredentials
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * First-party crash capture. Each report (app/device/thread context, the reached location
 * when known, the count of skipped repeats, and the entire stack trace) is written as its
 * own text file under [dir]. Two classes are kept apart via the file name:
 *    - **fatal** (uncaught, the process is dying — see [install]), only the newest
 *      [MAX_FATAL] are kept on disk;
 *    - **handled** (handled failures reported deliberately — see [recordHandled]), which
 *      are throttled: a file is written only if at least [HANDLED_REPEAT_WINDOW] has
 *      passed since the same failure family last wrote one, and only the newest
 *      [MAX_HANDLED] are kept on disk. Fatals are never throttled.
 *
 * Pending reports are uploaded via [uploadPending]; [installFor] wires install and upload
 * together.
 */
class CrashRecorder(
    /** Directory for the report files (created on first write). */
    private val dir: File,
    private val appId: String,
    private val release: String,
    /** Manufacturer + model + OS version, supplied by the caller. */
    private val device: String,
    private val clock: () -> OffsetDateTime = { OffsetDateTime.now() },
) {
    /** Last written time (+ repeats suppressed since) per failure family. */
    private val lastHandled = HashMap<String, Pair<OffsetDateTime, Int>>()


    /**
     * Writes one complete crash report in its own file. The name encodes the class
     * ([FATAL]/[HANDLED]) so each class can be capped separately. [fatal]=false is for
     * handled failures — throttled at the door ([recordHandled]), capped here.
     */
    @Throws(IOException::class)
    internal fun write(threadName: String, failure: Throwable, fatal: Boolean, where: String? = null, now: OffsetDateTime = clock(), repeats: Int = 0): File {
        dir.mkdirs()
        val kind = if (fatal) FATAL else HANDLED
        val text = buildString {
            appendLine(if (fatal) "FATAL" else "HANDLED")
            appendLine("$TIME_HEADER$now")
            appendLine("app: $appId $release")
            appendLine("device: $device")
            appendLine("thread: $threadName")
            where?.let { appendLine("where: $it") }
            if (repeats > 0) appendLine("repeats skipped: $repeats")
            appendLine()
            append(stackTraceOf(failure))
        }
        // Never overwrite an existing report file: a numeric suffix keeps names unique
        // when several reports share the same millisecond. The stored text is capped at
        // [MAX_CHARS] characters.
        var n = 0
        val millis = now.toInstant().toEpochMilli()
        var stem = ""
        var file = File(dir, "")
        do {
            // The counter is zero-padded to three digits so that reports from the same millisecond
            // sort by name in creation order. pending() and the pruning below rely on this sort.
            stem = "$PREFIX$millis-" + n.toString().padStart(3, '0') + "-"
            file = File(dir, stem + kind + SUFFIX)
            n++
        } while (File(dir, stem + FATAL + SUFFIX).exists()
            || File(dir, stem + HANDLED + SUFFIX).exists()
            || !file.createNewFile())
        // Truncating keeps the header and drops the tail of the stack trace. It also drops the
        // tail of any appended cause chain.
        file.writeText(text.take(MAX_CHARS))
        // Keep at most [MAX_FATAL]+[MAX_HANDLED] files, each class pruned separately so
        // the handled flood can never evict the fatal evidence.
        val pending = pending()
        // pending() is oldest-first, so dropLast keeps the newest MAX_FATAL, including the file
        // just written. With 7 fatal files, the 2 oldest are deleted.
        pending.filter { it.name.endsWith("-$FATAL$SUFFIX") }
            .dropLast(MAX_FATAL).forEach(File::delete)
        pending.filter { it.name.endsWith("-$HANDLED$SUFFIX") }
            .dropLast(MAX_HANDLED).forEach(File::delete)
        return file
    }

    /**
     * Records one HANDLED failure reached at [where]. Repeats of the same failure family
     * within [HANDLED_REPEAT_WINDOW] are only counted; the count goes into the next
     * written report. Failures while recording are swallowed.
     */
    fun recordHandled(
        failure: Throwable,
        where: String,
    ) {
        runCatching {
            // Cheap guard per failure family: at most one report per window, the rest only
            // counted (surfaced on the next written report).
            val key = where + "|" + headlineOf(failure)
            val now = clock()
            val suppressed = synchronized(lastHandled) {
                val last = lastHandled[key]
                // A report written at minute 0 means a repeat at minute 9 is only counted. A
                // repeat at minute 10 or later is written.
                if (last != null && Duration.between(last.first, now) < HANDLED_REPEAT_WINDOW) {
                    lastHandled[key] = last.first to (last.second + 1)
                    // This non-local return leaves recordHandled itself, because runCatching and
                    // synchronized are inline. No file is written.
                    return
                }
                lastHandled[key] = now to 0
                // This is the count suppressed since the last written report for this key. It goes
                // into this report, and the stored count restarts at 0.
                last?.second ?: 0
            }
            // The disk write happens outside the lock, so other threads recording failures are not
            // blocked on I/O.
            write(Thread.currentThread().name, failure, false, where, now, suppressed)
        }
    }

    /** Report files awaiting upload (chronological). */
    fun pending(): List<File> =
        dir.listFiles { f -> f.isFile && f.name.startsWith(PREFIX) && f.name.endsWith(SUFFIX) }
            ?.sortedBy(File::getName) ?: emptyList()

    /**
     * The most recent pending crash report (left on disk), or null when there is none or
     * it cannot be read.
     */
    fun lastReport(): String? = pending().lastOrNull()?.let { runCatching { it.readText() }.getOrNull() }

    /**
     * Uploads pending reports with [http] using the bearer [token]; a file is deleted only
     * after a successful response, failures stay for the next attempt. Returns the number
     * of uploaded reports.
     */
    suspend fun uploadPending(
        baseUrl: String,
        token: String,
        accountNo: String,
        userName: String? = null,
        http: OkHttpClient = OkHttpClient(),
    ): Int = withContext(Dispatchers.IO) {
        var uploaded = 0
        for (f in pending()) {
            val posted = runCatching {
                val text = f.readText()
                // The first line written by write() is "FATAL" or "HANDLED". Any other file counts
                // as handled.
                val fatal = text.startsWith("FATAL")
                // Type is the text before the first ':' of the headline. "java.io.IOException:
                // timeout" gives "java.io.IOException".
                val payload = mapper.writeValueAsString(linkedMapOf<String, Any?>(
                    "Error" to text,
                    "Severity" to (if (fatal) 5 else 4),
                    "Source" to (if (fatal) "AndroidCrash" else "AndroidHandledFailure"),
                    "Type" to headlineOf(text).substringBefore(':').take(200),
                    "Runtime" to "Android",
                    "Application" to appId,
                    "Release" to release,
                    "Computer" to device,
                    "AccountNo" to accountNo,
                    "UserName" to userName,
                    "Url" to "android://$appId",
                    "Timestamp" to occurredAt(f, text).toString(),
                ))
                val request = Request.Builder()
                    .url("${baseUrl.trimEnd('/')}/api/error-sync/log-entries")
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/json")
                    .post(payload.toRequestBody("application/json".toMediaType()))
                    .build()
                // use closes the response body. isSuccessful means an HTTP 2xx status.
                http.newCall(request).execute().use { it.isSuccessful }
            }.getOrDefault(false)
            // Any exception or non-2xx response leaves the file on disk for the next call.
            if (posted) { f.delete(); uploaded++ }
        }
        uploaded
    }

    /**
     * When a report occurred: the report's own time header first, then the file-name
     * millis (the capture moment), then the clock as the last resort.
     */
    internal fun occurredAt(file: File, text: String): OffsetDateTime =
        text.lineSequence().take(4).firstOrNull { it.startsWith(TIME_HEADER) }
            ?.let { runCatching { OffsetDateTime.parse(it.removePrefix(TIME_HEADER).trim()) }.getOrNull() }
            ?: file.name.removePrefix(PREFIX).substringBefore('-').toLongOrNull()
                ?.let { OffsetDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.UTC) }
            ?: clock()

    private val mapper = ObjectMapper()

    companion object {
        private const val PREFIX = "crash-"
        private const val SUFFIX = ".txt"
        private const val FATAL = "fatal"
        private const val HANDLED = "handled"
        /** Disk ceiling per class: keep the newest evidence, drop the oldest forever. */
        const val MAX_FATAL = 5
        const val MAX_HANDLED = 10
        /** A handled report for the same failure family is written at most once per window. */
        internal val HANDLED_REPEAT_WINDOW: Duration = Duration.ofMinutes(10)
        /** Character ceiling per report file. */
        private const val MAX_CHARS = 60_000
        private const val TIME_HEADER = "time: "

        /** First non-blank line after the report header, trimmed. */
        internal fun headlineOf(report: String): String =
            report.substringAfter("\n\n", "").lineSequence().firstOrNull { it.isNotBlank() }.orEmpty().trim()

        /** First line of a caught failure — same identity scheme as [headlineOf], for the throttle key. */
        internal fun headlineOf(failure: Throwable): String =
            failure.toString().lineSequence().first().trim()

        // The first line of printStackTrace is failure.toString(). This is why headlineOf(report)
        // and headlineOf(failure) give the same text for one failure.
        fun stackTraceOf(failure: Throwable): String =
            StringWriter().also { failure.printStackTrace(PrintWriter(it)) }.toString()
        private const val UPLOAD_ATTEMPTS = 3
        private const val UPLOAD_DELAY_MILLIS = 5_000L

        /**
         * Builds and installs a recorder for [filesDir] (the one already installed wins),
         * then, after [uploadDelayMillis], uploads its pending reports with the
         * [credentials]. Reading the credentials is retried up to [UPLOAD_ATTEMPTS] times;
         * null credentials end the upload.
         */
        fun installFor(
            filesDir: File,
            appId: String,
            release: String,
            uploadScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
            uploadDelayMillis: Long = UPLOAD_DELAY_MILLIS,
            credentials: () -> DeviceCredentials,
        ): CrashRecorder {
            val created = CrashRecorder(File(filesDir, "crash-reports"), appId, release, deviceDescription())
            created.install()
            // If another recorder was installed earlier, install() did nothing and that recorder
            // is used instead of the new one.
            val recorder = current ?: created
            uploadScope.launch {
                repeat(UPLOAD_ATTEMPTS) {
                    // Each attempt waits first, so reading credentials can take up to 3 × 5 s = 15
                    // s with the defaults.
                    delay(uploadDelayMillis)
                    // Only a throwing credentials read is retried. An upload is tried once, and
                    // then the loop ends.
                    val attempt = runCatching(credentials)
                    if (attempt.isSuccess) {
                        val c = attempt.getOrNull() ?: return@launch
                        // Upload errors are swallowed so they don't fail the scope. Unsent files
                        // stay pending.
                        runCatching { recorder.uploadPending(c.baseUrl, c.token, c.accountNo, c.userName) }
                        return@launch
                    }
                }
                // Credentials could not be read; pending files stay for a later start.
            }
            return recorder
        }

        /** The recorder installed as the default uncaught-exception handler, if any. */
        @Volatile
        var current: CrashRecorder? = null
            // Only install() and resetInstalled() assign this, both under the Companion lock.
            private set

        /**
         * Device context read reflectively from android.os.Build, so no Android-framework
         * dependency is needed; falls back to the JVM's OS name and version.
         */
        internal fun deviceDescription(): String = runCatching {
            // Off Android these lookups throw, and the JVM OS properties are used instead.
            val build = Class.forName("android.os.Build")
            val version = Class.forName("android.os.Build\$VERSION")
            // These are static fields, so get takes a null receiver.
            fun field(c: Class<*>, name: String): String = c.getField(name).get(null)?.toString().orEmpty()
            "${field(build, "MANUFACTURER")} ${field(build, "MODEL")} / Android ${field(version, "RELEASE")} (${field(version, "SDK_INT")})"
        }.getOrElse { "${System.getProperty("os.name")} ${System.getProperty("os.version")}" }

        /** Forgets the installed recorder so a later [install] takes effect again. */
        internal fun resetInstalled() { synchronized(Companion) { current = null } }
    }

    /**
     * Installs [CrashRecorder] as the default uncaught handler that writes a fatal report
     * and chains to the previous handler so the process still dies how the OS expects.
     * Idempotent: a second call changes nothing.
     */
    fun install() {
        // This is the same lock as resetInstalled, so the check and the assignment of current are
        // atomic together.
        synchronized(Companion) {
            if (current != null) return
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            val self = this
            Thread.setDefaultUncaughtExceptionHandler { thread, failure ->
                runCatching { self.write(thread.name, failure, fatal = true) }
                // When there was no previous handler, nothing further is called after the report
                // is written.
                previous?.uncaughtException(thread, failure)
            }
            current = this
        }
    }
}
