/*
 * One language choice: its codes, its shown name, its flag drawable and whether it is selected.
 */
package android.gpswox.com.gpswoxclientv3.models

import androidx.annotation.DrawableRes

data class AppLanguage(
    val languageCode: String,
    val countryCode: String,
    val name: String,
    @DrawableRes val flag: Int,
    val isSelected: Boolean
)
