package android.gpswox.com.gpswoxclientv3.models.services.checklist

import com.google.gson.annotations.SerializedName

/** A checklist template: its name, its type (an index in R.array.template_type) and its rows. */
data class TemplateData(
    val id: Int = 0,
    val name: String = "",
    val type: Int = 0,
    @SerializedName("rows") val templateData: List<TemplateRow> = emptyList()
)

data class TemplateRow(val id: Int? = null, val activity: String? = null)

data class ChecklistTemplatesResponse(@SerializedName("templates") val templateData: List<TemplateData> = emptyList())
