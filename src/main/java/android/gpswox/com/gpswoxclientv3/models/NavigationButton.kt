package android.gpswox.com.gpswoxclientv3.models

/** A button of the navigation tab: its title and the action it starts (1 to 6). */
data class NavigationButton(val buttonTitle: String, val buttonActionType: Int)
