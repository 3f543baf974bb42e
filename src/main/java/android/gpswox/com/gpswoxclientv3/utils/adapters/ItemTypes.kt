package android.gpswox.com.gpswoxclientv3.utils.adapters

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** The checklist types' labels, in the order of R.array.template_type, whose index is the type. */
private val itemTypes = listOf("Default", "Pre-trip", "Service")

/** The label of a checklist or template type, or null for a type with none. */
fun getCorrectItemType(type: Int): String? = itemTypes.getOrNull(type)

@JvmName("typeLabel")
fun Int.getCorrectItemType(): String? = getCorrectItemType(this)

fun Context.color(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)
