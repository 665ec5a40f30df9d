/*
 * persist overwrites the file with a snapshot of the queue and recover reads it back. Both hold
 * the instance lock.
 */
package im.arena.analytics.storage

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Queue

/**
 * Keeps a queue in the file [name] of the app's internal storage, with Java serialization.
 */
class AnalyticsFileStorage<T>(
    private val context: Context,
    private val name: String
) {

    @Synchronized
    fun persist(queue: Queue<T>) {
        // MODE_PRIVATE truncates, so the file holds only the latest snapshot, copied into an
        // ArrayList so it can be serialized.
        ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)).use { output ->
            output.writeObject(ArrayList(queue))
        }
    }

    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun recover(): List<T> {
        val file = File(context.filesDir, name)
        // With no file yet, as on a first start, the result is an empty list.
        if (!file.exists()) return emptyList()
        return ObjectInputStream(file.inputStream()).use { input -> input.readObject() as List<T> }
    }
}
