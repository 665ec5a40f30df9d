package im.arena.commons

/**
 * What the [Logger] writes, from nothing to every debug message.
 */
enum class LogLevel {
    NONE,
    /**
     * ERROR writes errors only. DEBUG writes errors and debug messages.
     */
    ERROR,
    DEBUG
}
