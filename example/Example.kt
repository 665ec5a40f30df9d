// The library's start: plays an app and its host under Robolectric, with MockWebServer on this
// machine as the collect endpoint, and prints each event that the library sent there.
package example

import android.Manifest
import android.app.Activity
import im.arena.analytics.Analytics
import im.arena.commons.LogLevel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // The host: the app's manifest declares INTERNET, and the collect endpoint answers 200.
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET)
        // With fail-fast set to a plain MockResponse, every request finds an answer of 200 even
        // when nothing is enqueued.
        val endpoint = MockWebServer()
        (endpoint.dispatcher as QueueDispatcher).setFailFast(MockResponse())
        // This must be set before the first send. Environment.url reads the property on every
        // request, so the events go to this server.
        System.setProperty("arena.analytics.collectUrl", endpoint.url("/collect").toString())

        // The app, from its Application.onCreate() on.
        Analytics.flushInterval(500).logLevel(LogLevel.DEBUG)
        Analytics.configure(application, "example-write-key")
        Analytics.instance().identify("user-42", hashMapOf("name" to "Ada"))
        Analytics.instance().page("Home", widgetType = "button", widgetId = "buy")
        Analytics.instance().track("Purchase", hashMapOf("item" to "book"))
        // Creating an Activity makes the library send an "Activity" track event, as
        // ActivityTrackingTest checks.
        Robolectric.buildActivity(Activity::class.java).create()

        // 1500 ms is three flush intervals of 500 ms.
        Thread.sleep(1500)
        // A zero timeout gives null as soon as no request is waiting, and null ends the sequence.
        generateSequence { endpoint.takeRequest(0, TimeUnit.SECONDS) }
            .forEach { request -> println(request.body.readUtf8()) }
    }
}
