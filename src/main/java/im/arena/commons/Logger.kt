/*
 * A process-wide logger that filters Android Log calls by level: DEBUG writes both kinds, ERROR
 * writes only errors, and NONE writes nothing.
 */
package im.arena.commons

import android.util.Log

class Logger private constructor(
    private val logLevel: LogLevel,
    private val tag: String
) {

    fun debug(message: String) {
        if (logLevel == LogLevel.DEBUG) Log.d(tag, message)
    }

    fun error(throwable: Throwable, message: String) {
        if (logLevel != LogLevel.NONE) Log.e(tag, message, throwable)
    }

    companion object {
        /**
         * Until configure() is called nothing is written.
         */
        @Volatile
        private var instance = Logger(LogLevel.NONE, Logger::class.java.simpleName)

        fun configure(logLevel: LogLevel, tag: String) {
            // Replaces the whole instance, so the next instance() call picks up the new level and
            // tag.
            instance = Logger(logLevel, tag)
        }

        fun instance(): Logger = instance
    }
}
