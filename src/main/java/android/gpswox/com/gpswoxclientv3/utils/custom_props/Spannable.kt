package android.gpswox.com.gpswoxclientv3.utils.custom_props

/** The styled text that [block] builds, for a TextView. */
fun spannable(block: () -> CharSequence): CharSequence = block()
