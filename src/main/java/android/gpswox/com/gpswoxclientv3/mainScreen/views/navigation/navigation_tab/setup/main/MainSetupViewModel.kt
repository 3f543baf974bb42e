package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.main

import androidx.lifecycle.ViewModel

/** The main tab's own state; the tab keeps everything in SetupSharedViewModel. */
class MainSetupViewModel : ViewModel()
