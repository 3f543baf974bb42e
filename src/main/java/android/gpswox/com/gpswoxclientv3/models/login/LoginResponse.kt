package android.gpswox.com.gpswoxclientv3.models.login

/** The login answer: status 1 with the key for every later call; -99 is set by the app on a connection failure. */
data class LoginResponse(
    var status: Int = 0,
    val user_api_hash: String = "",
    val permissions: Permissions = Permissions(),
    val message: String? = null
)
