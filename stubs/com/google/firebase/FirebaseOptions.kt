// Stand-in for Firebase's FirebaseOptions, which no registry reached here serves: only what the
// library calls.
package com.google.firebase

class FirebaseOptions private constructor(
    private val applicationId: String,
    private val apiKey: String?
) {

    class Builder {
        private var applicationId = ""
        private var apiKey: String? = null

        fun setApplicationId(applicationId: String) = apply { this.applicationId = applicationId }

        fun setApiKey(apiKey: String) = apply { this.apiKey = apiKey }

        /**
         * build() skips Firebase's applicationId check.
         */
        fun build() = FirebaseOptions(applicationId, apiKey)
    }
}
