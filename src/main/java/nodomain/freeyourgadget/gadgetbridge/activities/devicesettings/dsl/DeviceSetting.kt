package nodomain.freeyourgadget.gadgetbridge.activities.devicesettings.dsl

/** One declared setting of a device settings block. */
abstract class DeviceSetting

/** Settings shown together under [key]. */
open class GroupSetting(val key: String, val children: List<DeviceSetting>) : DeviceSetting()

/** Settings that open on a page of their own. */
class ScreenSetting(key: String, children: List<DeviceSetting>) : GroupSetting(key, children)

/** A page filled from a preference XML. */
class XmlScreenSetting : DeviceSetting()

/** Picks a file for the device. */
class FilePickerSetting : DeviceSetting()

/** Picks a folder for the device. */
class FolderPickerSetting : DeviceSetting()
