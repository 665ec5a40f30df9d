package im.arena.analytics

import com.google.firebase.FirebaseOptions

/**
 * Where the events are sent. The URLs and Firebase values are placeholders: the real ones are
 * not known here. The system property arena.analytics.collectUrl replaces the collect URL.
 */
enum class Environment(private val collectUrl: String) {
    PRODUCTION("https://collect.example.com/production"),
    DEVELOPMENT("https://collect.example.com/development");

    /**
     * The property is read on each access, so it counts even when set after this enum is loaded.
     * Without the property, the entry's own URL is used.
     */
    val url: String
        get() = System.getProperty("arena.analytics.collectUrl", collectUrl)

    enum class Firebase(val options: FirebaseOptions) {
        PRODUCTION(
            FirebaseOptions.Builder()
                .setApplicationId("1:000000000000:android:production")
                .setApiKey("production-api-key")
                .build()
        ),
        DEVELOPMENT(
            FirebaseOptions.Builder()
                .setApplicationId("1:000000000000:android:development")
                .setApiKey("development-api-key")
                .build()
        )
    }
}
