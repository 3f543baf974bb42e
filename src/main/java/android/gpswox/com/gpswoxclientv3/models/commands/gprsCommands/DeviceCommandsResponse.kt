package android.gpswox.com.gpswoxclientv3.models.commands.gprsCommands

/** A command a device understands, identified by its type, with the parameters it takes. */
data class DeviceCommandsResponse(val type: String, val title: String, val attributes: List<CommandAttribute>?)

/** A parameter of a command: a "select" of options, a one-line "string" or a longer "text". */
data class CommandAttribute(
    val name: String,
    val title: String,
    val type: String,
    val options: List<CommandOption>,
    val default: String?,
    val description: String?
)

data class CommandOption(val id: String, val title: String)
