// Stand-in for Firebase Cloud Messaging, a Google service that cannot run here: it only hands out this
// installation's push token, made once per process, as a completed Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String>
        get() = Tasks.forResult(installationToken)

    companion object {
        private val installationToken = UUID.randomUUID().toString()
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
