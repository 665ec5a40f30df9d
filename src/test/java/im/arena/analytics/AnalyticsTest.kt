/*
 * Drives the library end to end against Host's local endpoint. Each test calls the public API,
 * then reads requests until one matches, so events left over from other tests are skipped. The
 * queue tests build separate Analytics objects over their own storage files and call register,
 * nextAvailableActions, dispatch and size directly.
 */
package im.arena.analytics

import im.arena.analytics.model.AnalyticsEvent
import im.arena.analytics.repository.AnalyticsRepository
import im.arena.analytics.storage.AnalyticsFileStorage
import im.arena.commons.HttpClient
import im.arena.commons.LogLevel
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The library is configured once in this JVM and shared by the tests, which each wait for the
 * events they send.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    /**
     * Runs before every test, so configure is called once per test within the same JVM.
     */
    @Before
    fun setUp() = Host.configure()

    @Test
    fun `identify sends the traits and later events carry the user id`() {
        Analytics.instance().identify("user-1", hashMapOf("plan" to "pro"))
        // Also matches on userId, since other tests send identify events for other users.
        val identify = Host.received { it["type"] == "identify" && it["userId"] == "user-1" }
        assertEquals(mapOf("plan" to "pro"), identify["traits"])

        Analytics.instance().track("After identify")
        assertEquals("user-1", Host.received { it["event"] == "After identify" }["userId"])
        assertEquals("user-1", Analytics.userId())
    }

    @Test
    fun `track sends its name and properties`() {
        Analytics.instance().track("Purchase", hashMapOf("item" to "book"))
        val track = Host.received { it["event"] == "Purchase" }

        assertEquals("track", track["type"])
        assertEquals(Host.WRITE_KEY, track["writeKey"])
        assertEquals(mapOf("item" to "book"), track["properties"])
    }

    @Test
    fun `page sends a screen event with the screen and widget in its info`() {
        Analytics.instance().page("Home", hashMapOf("tab" to "news"), "button", "buy")
        // A page event is expected to arrive with type screen, its screen and widget values in
        // info rather than in properties.
        val page = Host.received { it["type"] == "screen" }
        val info = page["info"] as Map<*, *>

        assertEquals(mapOf("tab" to "news"), page["properties"])
        assertEquals(listOf("Home", "button", "buy"), listOf(info["screen"], info["widgetType"], info["widgetId"]))
    }

    @Test
    fun `the scheduler sends each event with sentAt, stops on an empty queue and starts again with the next event`() {
        Analytics.instance().track("First")
        // sentAt is expected to be filled before the event leaves, so it is present in the body.
        assertNotNull(Host.received { it["event"] == "First" }["sentAt"])
        // Waits three intervals, 300 ms with FLUSH_INTERVAL at 100, so the queue empties and the
        // scheduler stops before the second event.
        Thread.sleep(Host.FLUSH_INTERVAL * 3)

        Analytics.instance().track("Second")
        assertNotNull(Host.received { it["event"] == "Second" }["sentAt"])
    }

    @Test
    fun `a failed send is sent again on a later tick`() {
        // Only the next request gets 500. Later ones fall back to the fail-fast 200 answer, so the
        // resend succeeds.
        Host.server.enqueue(MockResponse().setResponseCode(500))
        Analytics.instance().track("Retried")

        // The same event must arrive twice: once answered with 500, then again when it is resent.
        Host.received { it["event"] == "Retried" }
        Host.received { it["event"] == "Retried" }
    }

    @Test
    fun `a full queue is sent at once and a tick takes at most flushQueueSize events`() {
        val analytics = restarted("queue")
        // flushQueueSize is global, so the finally block restores 20 and the other tests keep
        // their batch size.
        Analytics.flushQueueSize(2)
        try {
            listOf("1", "2", "3").forEach { analytics.register(event(it)) }
            // With a limit of 2, the first two events are expected to be sent once the queue
            // fills, leaving only topic 3.
            assertEquals(listOf("3"), analytics.nextAvailableActions(3).map { it.topic })

            analytics.register(event("4"), event("5"), event("6"))
            analytics.dispatch()
            assertEquals(1, analytics.size())
        } finally {
            Analytics.flushQueueSize(20)
        }
        // These test instances use Environment.DEVELOPMENT, whose URL still comes from the system
        // property, so their events reach Host's server too. The writeKey test tells them apart.
        repeat(4) { Host.received { it["writeKey"] == "test" } }
    }

    @Test
    fun `a restarted library restores the saved queue in topic order`() {
        val application = RuntimeEnvironment.getApplication()
        // A storage name with no file recovers as an empty list.
        assertEquals(emptyList<AnalyticsEvent>(), AnalyticsFileStorage<AnalyticsEvent>(application, "none").recover())

        val before = restarted("restart")
        listOf("3", "1", "2").forEach { before.register(event(it)) }
        // A second instance over the same file is expected to return the events sorted by topic
        // through AnalyticsEvent.compareTo, though they were registered as 3, 1, 2.
        assertEquals(listOf("1", "2", "3"), restarted("restart").nextAvailableActions(3).map { it.topic })
    }

    @Test
    fun `reset sets the user id back to the anonymous id`() {
        Analytics.instance().identify("Someone")
        Host.received { it["userId"] == "Someone" }
        Analytics.reset()

        assertEquals(Analytics.anonymousId(), Analytics.userId())
    }

    @Test
    fun `debug logging writes the library's steps and the request bodies`() {
        Analytics.instance().track("Logged")
        Host.received { it["event"] == "Logged" }
        // Logs are read under the tag Analytics, so configure is expected to give Logger that
        // class name as its tag.
        val logs = ShadowLog.getLogsForTag(Analytics::class.java.simpleName).map { it.msg }

        assertTrue(logs.any { it.startsWith("Register track") })
        // The JSON body shows up only because Host sets DEBUG, which turns the HTTP logging up to
        // BODY.
        assertTrue(logs.any { it.contains("\"event\":\"Logged\"") })
    }

    /**
     * The topic serves as the order key and the message id suffix.
     */
    private fun event(topic: String) =
        AnalyticsEvent(null, "anonymous", "track", null, "message-$topic", topic, "test", null, null)

    /**
     * A new Analytics over the storage [name], as after a restart, whose scheduler does not tick
     * within a test.
     */
    private fun restarted(name: String): Analytics {
        val application = RuntimeEnvironment.getApplication()
        // The interval is raised to one minute only around the constructor and restored in
        // finally, so the shared library keeps 100 ms.
        Analytics.flushInterval(60_000)
        try {
            return Analytics(
                AnalyticsRepository(HttpClient.builderOkHttp(application, LogLevel.NONE), Environment.DEVELOPMENT),
                AnalyticsScheduler(),
                AnalyticsFileStorage(application, name),
                ConcurrentLinkedQueue()
            )
        } finally {
            Analytics.flushInterval(Host.FLUSH_INTERVAL)
        }
    }
}
