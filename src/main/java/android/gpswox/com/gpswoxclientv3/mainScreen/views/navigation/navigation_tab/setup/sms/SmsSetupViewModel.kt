package android.gpswox.com.gpswoxclientv3.mainScreen.views.navigation.navigation_tab.setup.sms

import androidx.lifecycle.ViewModel

/** The SMS tab's own state; the tab keeps everything in SetupSharedViewModel. */
class SmsSetupViewModel : ViewModel()
