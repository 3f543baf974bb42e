package android.gpswox.com.gpswoxclientv3.utils.helpers

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Hands a link or an e-mail to the apps that open them. */
class IntentHelper {

    /** Opens the link in a browser. */
    fun openLink(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Lets the user pick the e-mail app that writes to [email], with the subject filled in. */
    fun openEmailIntent(context: Context, chooserTitle: String, subject: String, email: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
        context.startActivity(Intent.createChooser(intent, chooserTitle))
    }
}
