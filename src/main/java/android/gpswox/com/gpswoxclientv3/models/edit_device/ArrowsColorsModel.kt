package android.gpswox.com.gpswoxclientv3.models.edit_device

/** The arrow icon's colour in each state; an arrow has no icon id of its own, so icon_id stays 0. */
class ArrowsColorsModel {
    var icon_id: Int = 0
    var icon_moving: String = "green"
    var icon_stopped: String = "yellow"
    var icon_engine: String = "blue"
    var icon_offline: String = "red"
}
