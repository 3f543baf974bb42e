package android.gpswox.com.gpswoxclientv3.login.views

import android.util.Patterns

/** Whether the text is an e-mail address. */
fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

/** Whether the text is a web address, with or without its http(s):// prefix. */
fun String.isUrlValid(): Boolean = Patterns.WEB_URL.matcher(this).matches()
