package im.arena.analytics

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Runs in a JVM of its own: the library tracks the activities of the app it was configured with.
 */
@RunWith(RobolectricTestRunner::class)
class ActivityTrackingTest {

    @Test
    fun `a configured library tracks every Activity the app creates`() {
        Host.configure()
        Robolectric.buildActivity(Activity::class.java).create()

        // received() skips other events until an "Activity" one arrives. It fails if none comes
        // within 10 seconds of the last request.
        assertEquals("track", Host.received { it["event"] == "Activity" }["type"])
    }
}
