package android.gpswox.com.gpswoxclientv3.models.setup

/** An event the user defined for a device protocol. */
data class CustomEvent(val id: Int, val protocol: String, val message: String?)

/** One page of a list, such as the drivers or the templates. */
data class PageResponse<T>(val current_page: Int, val last_page: Int, val data: List<T>)
