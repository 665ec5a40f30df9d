package im.arena.analytics.model

import java.io.Serializable

/**
 * Where the events come from. page() sets the screen and widget values in place.
 */
data class AnalyticsInfo(
    val library: AnalyticsLibrary,
    val osVersion: String,
    val device: String,
    val deviceModel: String,
    val locale: String,
    var screen: String? = null,
    var widgetType: String? = null,
    var widgetId: String? = null
) : Serializable
