/*
 * Posts one event as Gson JSON to the environment's collect URL on OkHttp's background threads and
 * reports the outcome through exactly one of two callbacks. The URL is read on every send, so the
 * system property override applies to each request.
 */
package im.arena.analytics.repository

import com.google.gson.Gson
import im.arena.analytics.Environment
import im.arena.analytics.model.AnalyticsEvent
import im.arena.commons.Logger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

class AnalyticsRepository(
    private val httpClient: OkHttpClient,
    private val environment: Environment
) {
    private val gson = Gson()

    /**
     * Posts the event to the collect endpoint without waiting for the answer. doOnNext runs on a
     * 2xx answer, doOnFailure on any other answer or when the request fails.
     */
    fun send(body: AnalyticsEvent, doOnNext: () -> Unit, doOnFailure: () -> Unit) {
        val request = Request.Builder()
            .url(environment.url)
            .post(gson.toJson(body).toRequestBody(JSON))
            .build()

        // enqueue returns at once and runs the callbacks on OkHttp's threads, so doOnNext and
        // doOnFailure must be safe to call off the caller's thread.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.instance().error(e, "Failed to send $body")
                doOnFailure()
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response so its connection is released, even though the body is
                // never read.
                response.use {
                    // A 204 answer goes to doOnNext and a 500 to doOnFailure, so one of the two
                    // callbacks runs for each call.
                    if (it.isSuccessful) doOnNext() else doOnFailure()
                }
            }
        })
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
