package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.objects

import androidx.lifecycle.ViewModel

/** The objects tab's own state; the tab keeps everything in SetupSharedViewModel. */
class ObjectSetupViewModel : ViewModel()
