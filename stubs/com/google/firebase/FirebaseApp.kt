// Stand-in for Firebase's FirebaseApp, which no registry reached here serves: only what the
// library calls.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(
    internal val context: Context,
    internal val name: String
) {

    companion object {
        private val apps = mutableMapOf<String, FirebaseApp>()

        /**
         * This replaces a same-named app, where Firebase throws instead.
         */
        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp =
            FirebaseApp(context.applicationContext, name).also { apps[name] = it }

        @JvmStatic
        @Synchronized
        fun getInstance(name: String): FirebaseApp =
            apps[name] ?: throw IllegalStateException("FirebaseApp $name doesn't exist.")
    }
}
