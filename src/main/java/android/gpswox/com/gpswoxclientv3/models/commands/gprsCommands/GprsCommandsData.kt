package android.gpswox.com.gpswoxclientv3.models.commands.gprsCommands

/** The devices that GPRS commands can be sent to. */
data class GprsCommandsData(val devicesGprs: List<DevicesGpr>)

/** A device in the GPRS device picker: its id and the name shown. */
data class DevicesGpr(val id: Int, val value: String)
