/*
 * Keeps the most recent warning and error lines in a bounded in-memory queue while passing every
 * message to Android's log, and can write that queue to one file in app storage and reload it.
 * Info messages go only to Android's log. One lock guards both the queue and the shared
 * SimpleDateFormat, which is not thread-safe. Export saves, reloads and returns the queue, so the
 * result is what is on disk, trimmed to the cap.
 */
package com.zendalor.core

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Кольцевой буфер предупреждений/ошибок приложения. */
object MvibeAppLog {
    private const val MAX_LINES = 400
    private const val FILE = "mvibe_app.log"
    private const val TAG = "MvibeAppLog"

    private val lines = ArrayDeque<String>(MAX_LINES)
    private val lock = ReentrantLock()
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    fun i(tag: String, msg: String) = Log.i(tag, msg)

    fun w(tag: String, msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
        append("WARN", tag, msg, t)
    }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
        append("ERROR", tag, msg, t)
    }

    private fun append(level: String, tag: String, msg: String, t: Throwable?) {
        val line = buildString {
            append(lock.withLock { fmt.format(Date()) })
            append(' ')
            append(level)
            append(' ')
            append(tag)
            append(": ")
            append(msg)
            if (t != null) {
                append(" — ")
                append(t.javaClass.simpleName)
                append(": ")
                append(t.message ?: t.toString())
            }
        }
        lock.withLock {
            // Dropping the oldest line keeps the queue at MAX_LINES: the 401st warning evicts the
            // first.
            if (lines.size >= MAX_LINES) lines.removeFirst()
            lines.addLast(line)
        }
    }

    fun snapshot(): String = lock.withLock { lines.joinToString("\n") }

    fun clear(context: Context) {
        lock.withLock { lines.clear() }
        runCatching { file(context).delete() }
    }

    /** Сохранить текущий буфер на диск (переживает перезапуск приложения). */
    fun persist(context: Context) {
        val text = snapshot()
        // An empty queue never overwrites the file, so saved lines survive a persist made before
        // anything was logged or loaded.
        if (text.isBlank()) return
        runCatching { file(context).writeText(text) }
            .onFailure { Log.w(TAG, "persist failed", it) }
    }

    fun loadFromDisk(context: Context) {
        val f = file(context)
        if (!f.exists()) return
        runCatching {
            lock.withLock {
                lines.clear()
                // Replaces the queue instead of merging into it, keeping only the file's last
                // MAX_LINES lines; if reading fails after the clear, the queue stays empty.
                f.readLines().takeLast(MAX_LINES).forEach { lines.addLast(it) }
            }
        }.onFailure { Log.w(TAG, "load failed", it) }
    }

    fun exportText(context: Context): String {
        // Saves the live lines first, so the reload from disk keeps the lines logged since the last
        // persist.
        persist(context)
        loadFromDisk(context)
        val live = snapshot()
        return if (live.isBlank()) "Лог пуст — ошибок пока не записано." else live
    }

    private fun file(context: Context): File = File(context.filesDir, FILE)
}
