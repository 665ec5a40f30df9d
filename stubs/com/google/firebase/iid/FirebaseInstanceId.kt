// Stand-in for Firebase's FirebaseInstanceId, which no registry reached here serves: a random id
// made once for each app and kept in its SharedPreferences.
package com.google.firebase.iid

import android.content.Context
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseInstanceId private constructor(private val app: FirebaseApp) {

    val id: String
        @Synchronized get() {
            val preferences = app.context.getSharedPreferences(
                "firebase-iid-${app.name}", Context.MODE_PRIVATE
            )
            return preferences.getString("id", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("id", it).commit() }
        }

    companion object {
        @JvmStatic
        fun getInstance(app: FirebaseApp) = FirebaseInstanceId(app)
    }
}
