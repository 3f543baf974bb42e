package android.gpswox.com.gpswoxclientv3.models.edit_device

/** The device icons the server offers, by kind; each path is relative to the server's root. */
class IconsDataModel {
    var deviceIconsGrouped: DeviceIconsGrouped = DeviceIconsGrouped()
}

class DeviceIconsGrouped {
    var icon: List<DeviceIcon>? = null
    var rotating: List<Rotating>? = null
}

class DeviceIcon {
    var id: Int = 0
    var path: String = ""
    var isSelected: Boolean = false
}

class Rotating {
    var id: Int = 0
    var path: String = ""
    var isSelected: Boolean = false
}
