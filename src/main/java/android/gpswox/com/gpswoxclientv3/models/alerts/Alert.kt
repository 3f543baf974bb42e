package android.gpswox.com.gpswoxclientv3.models.alerts

/** An alert as the first alerts list showed it; active is 1 or 0. */
data class Alert(val id: Int, val name: String?, val updatedAt: String?, var active: Int)
