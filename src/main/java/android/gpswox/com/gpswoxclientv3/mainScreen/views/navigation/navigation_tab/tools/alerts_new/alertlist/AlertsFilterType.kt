package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.tools.alerts_new.alertlist

/** In the order of R.array.alert_filter_list. */
enum class AlertsFilterType {
    ALL_ALERTS,
    ACTIVE_ALERTS,
    DISABLED_ALERTS
}
