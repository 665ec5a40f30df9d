/*
 * Names and versions the library inside each event's info.
 */
package im.arena.analytics.model

import java.io.Serializable

data class AnalyticsLibrary(
    val name: String,
    val version: String
) : Serializable
