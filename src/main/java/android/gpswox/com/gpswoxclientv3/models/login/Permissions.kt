package android.gpswox.com.gpswoxclientv3.models.login

/** What the signed-in user may see; the app stores each part as JSON in ShPref. */
data class Permissions(
    val devices: Map<String, Boolean>? = null,
    val deviceimei: Map<String, Boolean>? = null,
    val deviceexpirationDate: Map<String, Boolean>? = null,
    val checklistTemplate: ChecklistTemplate? = null,
    val checklistQrCode: ChecklistQrCode? = null
)

data class ChecklistTemplate(val view: Boolean = false)

data class ChecklistQrCode(val view: Boolean = false)
