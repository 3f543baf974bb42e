package android.gpswox.com.gpswoxclientv3.models

/** A failed call: the HTTP status, or -98 for an empty answer and -99 for no connection, and its message. */
data class CallError(val status: Int, val message: String)
