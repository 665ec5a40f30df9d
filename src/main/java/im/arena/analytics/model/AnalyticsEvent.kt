package im.arena.analytics.model

import java.io.Serializable

/**
 * One event as the collect endpoint receives it, in JSON.
 */
data class AnalyticsEvent(
    val userId: String?,
    val anonymousId: String,
    val type: String,
    val info: AnalyticsInfo?,
    val messageId: String,
    val topic: String,
    val writeKey: String,
    val properties: HashMap<String, String>?,
    val traits: HashMap<String, String>?
) : Serializable, Comparable<AnalyticsEvent> {
    /**
     * event and sentAt are set after construction, so the data class's equals, hashCode, toString
     * and copy() leave them out.
     */
    var event: String? = null
    var sentAt: String? = null

    /**
     * Events are ordered by topic, their creation time, whose pattern makes text order time order.
     */
    override fun compareTo(other: AnalyticsEvent): Int = topic.compareTo(other.topic)
}
