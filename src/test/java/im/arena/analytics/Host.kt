package im.arena.analytics

import android.Manifest
import com.google.gson.Gson
import im.arena.commons.LogLevel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * Plays the app's host in the tests: grants the app INTERNET, serves the collect endpoint on this
 * machine, answering 200 unless a test enqueues another answer, and configures the library.
 */
object Host {
    const val WRITE_KEY = "test-write-key"
    /**
     * 100 ms. Tests sleep in multiples of this interval.
     */
    const val FLUSH_INTERVAL = 100L

    /**
     * Built on first use of Host, so the collectUrl property is set before configure() in any
     * test.
     */
    val server = MockWebServer().apply {
        (dispatcher as QueueDispatcher).setFailFast(MockResponse())
        System.setProperty("arena.analytics.collectUrl", url("/collect").toString())
    }

    /**
     * Grants INTERNET first, as configure() refuses an app without it.
     */
    fun configure() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET)
        Analytics.environment(Environment.DEVELOPMENT).logLevel(LogLevel.DEBUG).flushInterval(FLUSH_INTERVAL)
        Analytics.configure(application, WRITE_KEY)
    }

    /**
     * The next event that the endpoint receives and [matches], read from its JSON body.
     */
    fun received(matches: (Map<*, *>) -> Boolean): Map<*, *> {
        while (true) {
            // Each request is awaited for up to 10 seconds. A request that does not match is
            // consumed and lost.
            val request = server.takeRequest(10, TimeUnit.SECONDS)
                ?: throw AssertionError("No such event reached the endpoint")
            // Gson reads nested objects as maps and numbers as Double.
            val event = Gson().fromJson(request.body.readUtf8(), Map::class.java)
            if (matches(event)) return event
        }
    }
}
