package im.arena.analytics

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Runs the tick block every interval on a background thread, from start() until stop().
 */
class AnalyticsScheduler {
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var block: () -> Unit = {}
    private var running: ScheduledFuture<*>? = null

    fun tick(block: () -> Unit) {
        this.block = block
    }

    /**
     * Does nothing while the scheduler is already running.
     */
    @Synchronized
    fun start(intervalMillis: Long) {
        if (running != null) return
        // With a fixed delay, each tick starts an interval after the previous one ends, so ticks
        // never overlap. The first tick comes one interval after start().
        running = executor.scheduleWithFixedDelay(
            { block() }, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS
        )
    }

    @Synchronized
    fun stop() {
        // false lets a tick that is already running finish, and start() may then schedule anew.
        running?.cancel(false)
        running = null
    }
}
