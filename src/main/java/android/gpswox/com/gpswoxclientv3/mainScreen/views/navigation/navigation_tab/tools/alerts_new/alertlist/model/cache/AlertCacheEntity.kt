package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertlist.model.cache

/** An alert as the list shows it; active is 1 or 0. */
data class AlertCacheEntity(val id: Int, val name: String, var active: Int, val updatedAt: String?)
