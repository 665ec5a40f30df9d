/*
 * Collects analytics events from the host app, keeps them in an in-memory queue mirrored to file
 * storage, and sends them through the repository in batches. The companion object holds the
 * settings and the single instance: configure sets up Firebase, device info and the Analytics
 * object, and its init reloads stored events, starts the ticker and hooks activity creation.
 * identify, track and page each build an AnalyticsEvent and hand it to register, which may first
 * dispatch a full batch, then enqueues, persists and restarts the scheduler. Each tick sends up to
 * flushQueueSize events, or stops the ticker once the queue is empty; failed sends are registered
 * again.
 */
package im.arena.analytics

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import im.arena.analytics.model.AnalyticsCollectType
import im.arena.analytics.model.AnalyticsEvent
import im.arena.analytics.model.AnalyticsInfo
import im.arena.analytics.model.AnalyticsLibrary
import im.arena.analytics.repository.AnalyticsRepository
import im.arena.analytics.storage.AnalyticsFileStorage
import im.arena.commons.HttpClient
import im.arena.commons.LogLevel
import im.arena.commons.Logger
import im.arena.commons.formatByPattern
import im.arena.commons.hasPermission
import java.util.Date
import java.util.Locale
import java.util.Queue
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.PriorityBlockingQueue

/**
 * Each public tracking method first checks that configure has built the companion instance, and
 * throws IllegalAccessException if it has not.
 */
class Analytics(
    private val analyticsRepository: AnalyticsRepository,
    private val analyticsScheduler: AnalyticsScheduler,
    private val fileStorage: AnalyticsFileStorage<AnalyticsEvent>,
    private val events: Queue<AnalyticsEvent>
) {

    /**
     * recover runs before schedule so the first tick already sees events stored by an earlier
     * process. trackLifeCycle reads the companion context, which configure sets before it
     * constructs this object.
     */
    init {
        Logger.instance().debug("Start is initialized!")
        recover()
        schedule(analyticsScheduler)
        trackLifeCycle(context)
    }

    @JvmOverloads
    fun identify(userId: String, traits: HashMap<String, String>? = null) {
        isInitialized()
        Logger.instance().debug("Storage userId!")
        // Overwrites the companion userId, so every later track and page event carries this id
        // until reset or another identify.
        Companion.userId = userId

        val event = builderAnalyticsEvent(
            userId = userId,
            writeKey = writeKey,
            type = AnalyticsCollectType.IDENTIFY,
            analyticsInfo = analyticsInfo,
            traits = traits
        )

        Logger.instance().debug("Register identify $event")
        register(event)
    }

    /**
     * Track event by name
     * @param event - the name of the event
     * @param properties - an optional dictionary of properties to attach, in [String: String]
     */
    @JvmOverloads
    fun track(event: String, properties: HashMap<String, String>? = null) {
        isInitialized()
        val event = builderAnalyticsEvent(
            userId = userId,
            analyticsInfo = analyticsInfo,
            writeKey = writeKey,
            type = AnalyticsCollectType.TRACK,
            properties = properties,
        ).apply { this.event = event }

        Logger.instance().debug("Register track $event")
        register(event)
    }

    /**
     * @param screenName A string representing the name of the screen viewed
     * @param properties An dictionary of properties to associate with the event, in [String: String]
     */
    @JvmOverloads
    fun page(
        screenName: String,
        properties: HashMap<String, String>? = null,
        widgetType: String? = null,
        widgetId: String? = null
    ) {
        isInitialized()
        // apply changes the shared companion AnalyticsInfo itself and returns that same object, so
        // these screen and widget values stay set on it for later events of any type.
        val screen = analyticsInfo.apply {
            this.widgetId = widgetId
            this.widgetType = widgetType
            this.screen  = screenName
        }
        val event = builderAnalyticsEvent(
            userId = userId,
            writeKey = writeKey,
            type = AnalyticsCollectType.SCREEN,
            analyticsInfo = screen,
            properties = properties
        )
        Logger.instance().debug("Register event $event")
        register(event)
    }

    /**
     * An empty or null userId is sent as null. Each call asks Firebase for the anonymous id, draws
     * a fresh random UUID as messageId and stamps topic with the current time in DATE_FORMAT.
     */
    internal fun builderAnalyticsEvent(
        userId: String?,
        writeKey: String,
        type: AnalyticsCollectType,
        analyticsInfo: AnalyticsInfo?,
        properties: HashMap<String, String>? = null,
        traits: HashMap<String, String>? = null
    ): AnalyticsEvent {
        return AnalyticsEvent(
            userId = if (userId.isNullOrEmpty()) null else userId,
            anonymousId = anonymousId(),
            type = type.value,
            info = analyticsInfo,
            messageId = UUID.randomUUID().toString(),
            topic = Date().formatByPattern(DATE_FORMAT),
            writeKey = writeKey,
            properties = properties,
            traits = traits
        )
    }

    /**
     * Casts the application context to Application to listen to every activity. Only creation is
     * tracked: starting MainActivity, for example, queues a track event named "MainActivity" with
     * no properties.
     */
    internal fun trackLifeCycle(context: Context) {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                val name = activity::class.java.simpleName
                track(name)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * Synchronized so that user calls, lifecycle callbacks and failure callbacks from sends change
     * the queue and its file one at a time. Example with flushQueueSize 20: 20 queued plus one new
     * event dispatches the 20 first, leaving 1 queued.
     */
    @Synchronized
    internal fun register(vararg actionsToPersist: AnalyticsEvent, flush: Boolean = true) {
        Logger.instance().debug("Checks whether the queue is full!")
        // When the queue already holds flushQueueSize events or more, they are sent before the new
        // ones are added. A re-queued failed event does not flush and waits for a later tick.
        if (flush && events.size >= flushQueueSize) {
            Logger.instance().debug("Send queued events!")
            dispatch()
        }

        Logger.instance().debug("Add event queue $actionsToPersist")
        events.addAll(actionsToPersist)
        Logger.instance().debug("Persist events $events")
        // The whole queue is written after every add, so the file always matches memory.
        persist(events)
        Logger.instance().debug("Schedule thread with interval $flushIntervalInMillis")
        // Called on every register so that a ticker which stopped itself on an empty queue is
        // started again.
        analyticsScheduler.start(flushIntervalInMillis)
    }

    /**
     * Removes up to limit events from the head of the queue. When fewer are queued, poll returns
     * null and that slot is skipped, so the list can be shorter than limit or empty.
     */
    internal fun nextAvailableActions(limit: Int): List<AnalyticsEvent> {
        Logger.instance().debug("Returns the next Available Actions given a $limit")
        val actions = mutableListOf<AnalyticsEvent>()

        for (i in 0 until limit) {
            val action = events.poll() ?: continue
            actions.add(action)
        }

        // Rewrites storage without the polled events, which are now held only in the returned list
        // until sent or re-registered.
        persist(events)
        return actions
    }

    internal fun hasAvailableEvents(): Boolean {
        Logger.instance().debug("Check if there is available events in the repository")
        return !events.isEmpty()
    }

    /**
     * Storage failures are logged and swallowed, so a write error never stops event tracking.
     */
    internal fun persist(events: Queue<AnalyticsEvent>) {
        kotlin.runCatching {
            Logger.instance().debug("Persists a given queue events in the internal storage $events")
            fileStorage.persist(events)
        }.onFailure { throwable ->
            Logger.instance().error(throwable, "failed to persists $events in the internal storage")
        }
    }

    internal fun size(): Int = events.size

    /**
     * If fileStorage.recover throws, nothing is cleared and the queue stays as it was. Building a
     * PriorityBlockingQueue orders the stored events by their natural ordering, which drainTo
     * keeps when moving them into the live queue.
     */
    internal fun recover() = try {
        Logger.instance().debug("Recovers from storage the persisted events if exists and loads it internally.")
        val persisted = PriorityBlockingQueue(fileStorage.recover())
        Logger.instance().debug("Event $persisted")
        Logger.instance().debug("Clear queue")
        events.clear()
        Logger.instance().debug("Add all queue $persisted")
        persisted.drainTo(events)
    } catch (throwable: Throwable) {
        Logger.instance().error(throwable, "Failed to recover events from storage")
    }

    /**
     * Installs the tick callback once; the scheduler then repeats it every flushIntervalInMillis
     * until stop is called.
     */
    internal fun schedule(
        analyticsScheduler: AnalyticsScheduler
    ) {
        Logger.instance().debug("Prepare and start the ticker to perform " +
                " Arena Collect requests, when there is no actions actions " +
                "stops the ticker to save hardware resources")

        analyticsScheduler.tick {
            Logger.instance().debug("Check has Available Events")
            if (hasAvailableEvents()) {
                Logger.instance().debug("${size()} events yet to be sent")
                dispatch()
            } else {
                Logger.instance().debug("Auto stop, there are no events to send")
                // Stopping on an empty queue leaves the ticker idle until the next register starts
                // it.
                analyticsScheduler.stop()
            }
        }
        Logger.instance().debug("Schedule thread with interval $flushIntervalInMillis")
        analyticsScheduler.start(flushIntervalInMillis)
    }

    /**
     * Sends each polled event as its own request, stamping sentAt just before sending.
     */
    internal fun dispatch() {
        Logger.instance().debug("Check next available actions $flushQueueSize")
        nextAvailableActions(flushQueueSize)
            .forEach { event ->
                event.sentAt = Date().formatByPattern(DATE_FORMAT)
                Logger.instance().debug("Send event API $event")
                analyticsRepository.send(
                    body = event,
                    doOnNext = {
                        Logger.instance().debug("Event sent $event")
                    },
                    doOnFailure = {
                        // Re-queue the event so it is retried on a later tick
                        this@Analytics.register(event, flush = false)
                    }
                )
            }
    }

    /**
     * Settings set here are read at different times: environment and logLevel only during the
     * first configure, while flushQueueSize and flushIntervalInMillis are read at each register,
     * tick or dispatch, so changing them later still has an effect.
     */
    companion object {
        private const val FIREBASE_INSTANCE = "ANALYTICS"
        private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        private const val EXCEPTION_MESSAGE = "Analytics not configured! Call Analytics.configure() in Application's onCreate() method."
        private const val STORAGE_NAME = "arena-events"
        /**
         * Formats language and country, e.g. "en" and "US" give "en-US".
         */
        private const val LANGUAGE = "%s-%s"
        private val locale = Locale.getDefault()

        /**
         * Set only by configure, and only on its first successful call; isInitialized checks this
         * field.
         */
        private lateinit var instace: Analytics
        private lateinit var analyticsInfo: AnalyticsInfo
        private lateinit var context: Context
        private lateinit var writeKey: String
        /**
         * Starts as the Firebase instance id, the same value anonymousId returns, until identify
         * replaces it.
         */
        private lateinit var userId: String

        private var environment: Environment = Environment.PRODUCTION
        private var flushQueueSize =  20
        private var flushIntervalInMillis =  30000L
        private var logLevel: LogLevel = LogLevel.NONE

        /**
         * Throws instead of returning false, so every caller stops at this point when configure
         * has not run.
         */
        private fun isInitialized() {
            Logger.instance().debug("Check analytics is initialized!")
            if (!::instace.isInitialized)
                throw IllegalAccessException(EXCEPTION_MESSAGE)
        }

        @Throws(IllegalAccessException::class)
        fun instance(): Analytics {
            isInitialized()
            return instace
        }

        /**
         * (Optional) The count of events to queue up before attempting to send them
         * to the Arena Collect endpoint. You usually don't want to send more than 250
         * messages in one request. (default 20)
         */
        fun flushQueueSize(flushQueueSize: Int) = apply {
            require(flushQueueSize > 0) {
                "flushQueueSize must be greater than or equal to zero."
            }
            require(flushQueueSize <= 250) {
                "flushQueueSize must be less than or equal to 250."
            }

            this.flushQueueSize = flushQueueSize
        }

        /**
         * (Optional) The number of milliseconds to wait between flush tasks, not
         * counting time spent flushing. The default is 30 seconds.
         */
        fun flushInterval(flushInterval: Long) = apply {
            require(flushInterval > 0) {
                "flushInterval must be greater than zero."
            }
            this.flushIntervalInMillis = flushInterval
        }

        fun logLevel(logLevel: LogLevel) = apply {
            this.logLevel = logLevel
        }

        /**
         * @return Returns the anonymous ID, which is the instance id assigned by Firebase Instance.
         */
        internal fun anonymousId(): String {
            isInitialized()
            val firebase = FirebaseApp.getInstance(FIREBASE_INSTANCE)
            return FirebaseInstanceId.getInstance(firebase).id
        }

        /**
         * @return the user ID if known
         */
        fun userId(): String {
            isInitialized()
            return userId
        }

        /**
         * Clears user data by resetting the user id to the anonymous ID.
         */
        fun reset() {
            isInitialized()
            val firebase = FirebaseApp.getInstance(FIREBASE_INSTANCE)
            userId = FirebaseInstanceId.getInstance(firebase).id
        }

        /**
         * (Optional) A build type for the dependency.
         */
        fun environment(environment: Environment = Environment.PRODUCTION) = apply {
            this.environment = environment
        }

        /**
         * Both checks run before any state changes, so a failed call leaves the companion
         * untouched. context and writeKey are overwritten on each call, so a later configure
         * changes the writeKey used by new events, but the instance, its storage and its lifecycle
         * hook keep the first context.
         */
        fun configure(context: Context, writeKey: String) {
            val hasInternetPermission = context.applicationContext.hasPermission(
                Manifest.permission.INTERNET
            )
            require(hasInternetPermission) {
                "INTERNET permission is required."
            }
            require(writeKey.isNotEmpty()) {
                "writeKey must not be empty."
            }

            Companion.context = context
            Companion.writeKey = writeKey

            if (!::instace.isInitialized) {
                Logger.configure(logLevel, Analytics::class.java.simpleName)

                // Registers a named Firebase app whose options depend on the environment set
                // before this call; anonymousId and reset find it by the same name.
                val firebase = FirebaseApp.initializeApp(
                    context,
                    if (environment == Environment.PRODUCTION) {
                        Environment.Firebase.PRODUCTION.options
                    } else {
                        Environment.Firebase.DEVELOPMENT.options
                    },
                    FIREBASE_INSTANCE
                )

                analyticsInfo = AnalyticsInfo(
                    library = AnalyticsLibrary(
                        BuildConfig.LIBRARY_PLATFORM,
                        BuildConfig.VERSION_NAME
                    ),
                    osVersion = Build.VERSION.RELEASE,
                    device = Build.MANUFACTURER,
                    deviceModel = Build.MODEL,
                    locale = String.format(LANGUAGE, locale.language, locale.country)
                )
                userId = FirebaseInstanceId.getInstance(firebase).id

                // The constructor's init block runs here, so recovery, scheduling and lifecycle
                // tracking start as soon as configure first succeeds.
                instace = Analytics(
                    analyticsRepository = AnalyticsRepository(
                        httpClient = HttpClient.builderOkHttp(
                            context = context,
                            logLevel = logLevel
                        ),
                        environment = environment
                    ),
                    analyticsScheduler = AnalyticsScheduler(),
                    fileStorage = AnalyticsFileStorage(
                        context = context, name =
                        STORAGE_NAME
                    ),
                    events = ConcurrentLinkedQueue()
                )
            }
        }
    }
}
