/*
 * Maps each event kind to the type text sent in events.
 */
package im.arena.analytics.model

enum class AnalyticsCollectType(val value: String) {
    IDENTIFY("identify"),
    TRACK("track"),
    SCREEN("screen")
}
