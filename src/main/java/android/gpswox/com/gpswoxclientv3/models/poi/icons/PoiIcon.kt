package android.gpswox.com.gpswoxclientv3.models.poi.icons

/** An icon a point of interest can have; shouldBeSelected marks the current one in the picker. */
data class PoiIcon(val id: String = "", val url: String? = null, var shouldBeSelected: Boolean = false)

data class GetPoiIconsResponse(val items: List<PoiIcon>?)
