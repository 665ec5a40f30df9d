/*
 * Checks the guards on configuration and options, and how Logger filters by level. The order of
 * calls in the first test matters, because each step depends on the permission and configure state
 * left by the one before.
 */
package im.arena.analytics

import android.Manifest
import im.arena.commons.LogLevel
import im.arena.commons.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs in a JVM of its own where the library is never configured.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigureTest {

    @Test
    fun `the library refuses use before configure, an app without INTERNET, an empty writeKey and options out of range`() {
        val application = RuntimeEnvironment.getApplication()
        assertThrows(IllegalAccessException::class.java) { Analytics.instance() }
        // Without INTERNET granted, configure is expected to reject even a non-empty key.
        assertThrows(IllegalArgumentException::class.java) { Analytics.configure(application, "key") }
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET)
        assertThrows(IllegalArgumentException::class.java) { Analytics.configure(application, "") }
        // A rejected configure with an empty key must still leave no instance.
        assertThrows(IllegalAccessException::class.java) { Analytics.instance() }

        // Queue sizes from 1 to 250 are accepted. 0 and 251 are the nearest values outside that
        // range, and an interval of 0 is rejected too.
        assertThrows(IllegalArgumentException::class.java) { Analytics.flushQueueSize(0) }
        assertThrows(IllegalArgumentException::class.java) { Analytics.flushQueueSize(251) }
        assertThrows(IllegalArgumentException::class.java) { Analytics.flushInterval(0) }
    }

    @Test
    fun `the log level decides what the Logger writes`() {
        val failure = IllegalStateException()
        // Each configure replaces the instance, so the calls after it use the new level and tag.
        Logger.configure(LogLevel.ERROR, "errors")
        Logger.instance().debug("hidden")
        Logger.instance().error(failure, "shown")
        Logger.configure(LogLevel.NONE, "nothing")
        Logger.instance().debug("hidden")
        Logger.instance().error(failure, "hidden")

        // ERROR drops debug messages but writes errors, while NONE writes nothing, so its tag has
        // no entries.
        assertEquals(listOf("shown"), ShadowLog.getLogsForTag("errors").map { it.msg })
        assertEquals(emptyList<ShadowLog.LogItem>(), ShadowLog.getLogsForTag("nothing"))
    }
}
