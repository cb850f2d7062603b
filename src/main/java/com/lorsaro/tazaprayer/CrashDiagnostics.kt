/*
 * Installs a process-wide uncaught exception handler that saves a crash trace to app-private
 * storage, and builds a readable report from that file plus recent Android process exit records.
 * The handler and report share the crash file name and the size cap. The phase value is read only
 * when a crash happens, so callers set it before work they want to label. Install must run before
 * a crash can be captured, and repeated calls are ignored.
 */
package com.lorsaro.tazaprayer

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.system.exitProcess

internal object CrashDiagnostics {
    /**
     * Caps the saved trace; the full report may be twice this long.
     */
    private const val LIMIT = 65_536
    @Volatile private var installed = false
    @Volatile var phase = "app"

    @Synchronized
    fun install(context: Context) {
        // Check and set under the lock, so a second call cannot wrap the handler around itself.
        if (installed) return
        installed = true
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // runCatching keeps a failed write from stopping the handoff below.
                File(app.filesDir, "last-crash.txt").writeText(header() + "\nphase=$phase\n" + exceptionReport(error))
            }
            // With no earlier handler, the process is ended directly instead.
            if (previous != null) previous.uncaughtException(thread, error) else {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    fun exceptionReport(error: Throwable): String = buildString {
        var current: Throwable? = error
        var depth = 0
        // An identity set ends loops in cyclic cause chains; together with the depth cap of 8,
        // this bounds the loop.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        while (current != null && depth < 8 && seen.add(current)) {
            appendLine(current.javaClass.name)
            // Exception messages are omitted; only class names and stack frames are recorded.
            current.stackTrace.take(100).forEach { appendLine("  at ${it.className}.${it.methodName}(${it.fileName}:${it.lineNumber})") }
            current = current.cause
            depth += 1
        }
    }.take(LIMIT)

    private fun header(): String = "TAZA local crash diagnostics\n" +
        "version=1.0.0-rc3 (67)\n" +
        "source=132d6702cfaa2c61bad4bc1cc38b3e70f0fd4847\nAPI=${Build.VERSION.SDK_INT}\n" +
        "manufacturer=${Build.MANUFACTURER}\nmodel=${Build.MODEL}\n"

    fun report(context: Context): String = buildString {
        appendLine(header())
        appendLine("No coordinates, saved settings, device identifiers or arbitrary exception messages are collected.")
        appendLine("Java crash:")
        val file = File(context.filesDir, "last-crash.txt").takeIf { it.exists() }
        // A missing file yields the placeholder text rather than an error.
        appendLine(file?.bufferedReader()?.use { it.readText().take(LIMIT) } ?: "No Java crash captured yet.")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            appendLine("Recent Android process exits (reason/status; memory in KiB):")
            try {
                val manager = context.getSystemService(ActivityManager::class.java)
                // Pid 0 asks for exits of any process of this package, at most five.
                manager.getHistoricalProcessExitReasons(context.packageName, 0, 5).forEach { exit ->
                    appendLine("reason=${exit.reason} status=${exit.status} importance=${exit.importance} pss=${exit.pss} rss=${exit.rss} time=${exit.timestamp}")
                }
            } catch (e: Exception) {
                appendLine("Process exit diagnostics unavailable: ${e.javaClass.simpleName}")
            }
        }
    }.take(LIMIT * 2)
}
