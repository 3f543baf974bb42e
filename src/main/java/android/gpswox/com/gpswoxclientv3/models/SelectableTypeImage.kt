package android.gpswox.com.gpswoxclientv3.models

import androidx.annotation.DrawableRes

/** A choice shown as a picture with its name, such as a map type; id tells the choices apart. */
data class SelectableTypeImage(val name: String, @DrawableRes val imageId: Int, val id: Int, var isSelected: Boolean)
