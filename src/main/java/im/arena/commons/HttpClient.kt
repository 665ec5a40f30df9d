/*
 * Builds the OkHttp client used for sends, with a logging interceptor that writes through Logger.
 */
package im.arena.commons

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object HttpClient {

    /**
     * Requests and responses are logged with their bodies through [Logger] at [LogLevel.DEBUG]
     * only.
     */
    fun builderOkHttp(context: Context, logLevel: LogLevel): OkHttpClient {
        // Each line goes through Logger.instance() when it is logged, so a later Logger.configure
        // changes the tag and level used.
        val logging = HttpLoggingInterceptor { message -> Logger.instance().debug(message) }.apply {
            // Below DEBUG the interceptor stays attached but logs nothing.
            level = if (logLevel == LogLevel.DEBUG) {
                HttpLoggingInterceptor.Level.BODY
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
        }
        return OkHttpClient.Builder()
            .addInterceptor(logging)
            .build()
    }
}
