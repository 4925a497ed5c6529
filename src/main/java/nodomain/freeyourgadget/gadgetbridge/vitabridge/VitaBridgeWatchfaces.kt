/*
 * Decides, for a connected GBDevice, whether and how watchface files can be handled, and provides
 * the on-disk paths and SharedPreferences lookups that watchface screens read. deviceProfile is
 * the core: it inspects the device's coordinator and returns a DeviceWatchfaceProfile (mode, brand
 * label, accepted extensions, hint, management activity), or null when the device gets no
 * watchface handling. compatibility and packageCompatibility build on that profile and return a
 * user-facing rejection message, where null means no objection. The remaining helpers share the
 * "vitabridge_watchfaces" preference file or folders under filesDir, keyed by device address and
 * face id.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge

import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.garmin.GarminCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.HuaweiCoordinator
import nodomain.freeyourgadget.gadgetbridge.devices.huawei.HuaweiDeviceStateManager
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeWatchfaceActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.saveCoverTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.vitabridge.R
import org.json.JSONObject
import java.io.File
import java.util.Objects

/**
 * 表盘卡片的存储与元数据辅助:磁盘上的表盘库目录、封面图/备注/快照/包名的 SharedPreferences
 * 操作,以及兼容性判定。
 */
object VitaBridgeWatchfaces {
    /**
     * Kinds for which deviceProfile returns null before any capability check, so a coordinator of
     * these kinds that reports app or watchface support is still excluded.
     */
    @JvmField
    val NON_WATCHFACE_DEVICE_KINDS: Set<DeviceCoordinator.DeviceKind> = setOf(
        DeviceCoordinator.DeviceKind.SCALE,
        DeviceCoordinator.DeviceKind.PHONE,
        DeviceCoordinator.DeviceKind.RING,
        DeviceCoordinator.DeviceKind.CHEST_STRAP,
        DeviceCoordinator.DeviceKind.SPEAKER,
        DeviceCoordinator.DeviceKind.HEADPHONES,
        DeviceCoordinator.DeviceKind.EARBUDS,
        DeviceCoordinator.DeviceKind.SMART_GLASSES,
        DeviceCoordinator.DeviceKind.THERMOMETER,
        DeviceCoordinator.DeviceKind.PV_EQUIPMENT,
        DeviceCoordinator.DeviceKind.GLUCOSE_METER,
        DeviceCoordinator.DeviceKind.BLOOD_PRESSURE_METER,
        DeviceCoordinator.DeviceKind.BATTERY_MONITOR,
        DeviceCoordinator.DeviceKind.SCOOTER,
        DeviceCoordinator.DeviceKind.CAMERA,
        DeviceCoordinator.DeviceKind.VACUUM,
        DeviceCoordinator.DeviceKind.GAMEPAD,
        DeviceCoordinator.DeviceKind.GYM_EQUIPMENT,
        DeviceCoordinator.DeviceKind.PULSE_OXIMETER,
    )

    /**
     * Kinds that count as watchface-capable in the generic fallback of deviceProfile, even when
     * the coordinator reports no apps, designer or flashing support.
     */
    @JvmField
    val WEARABLE_DEVICE_KINDS: Set<DeviceCoordinator.DeviceKind> = setOf(
        DeviceCoordinator.DeviceKind.WATCH,
        DeviceCoordinator.DeviceKind.FITNESS_BAND,
    )

    /**
     * Only VITABRIDGE_NATIVE goes through the HONOR/extension and screen checks in compatibility;
     * every other mode is checked by extension alone.
     */
    enum class ManagementMode {
        VITABRIDGE_NATIVE,
        UPSTREAM_APP_MANAGER,
        DESIGNER,
        INSTALLER_ONLY,
    }

    /**
     * Result of deviceProfile. An empty acceptedExtensions set makes compatibility accept any
     * extension, and managementActivity is null when the coordinator exposes no activity.
     */
    data class DeviceWatchfaceProfile(
        val mode: ManagementMode,
        val brandLabel: String,
        val acceptedExtensions: Set<String>,
        val formatHint: String,
        val managementActivity: Class<*>?,
    )

    /**
     * A watch-face package format by its file extension: the brand that takes it (chipLabelRes, or
     * chipLabel where no string names the brand) and whether the package is a zip archive.
     */
    enum class WatchfaceFormat(val ext: String, val chipLabelRes: Int?, val chipLabel: String, val isZipContainer: Boolean) {
        HWT("hwt", R.string.vb_r2_dev_brand_huawei, "Huawei", true),
        HNT("hnt", R.string.vb_r2_dev_brand_honor, "Honor", true),
        BIN("bin", R.string.vb_r2_dev_brand_xiaomi_redmi, "Xiaomi / Redmi", false),
        ZIP("zip", null, "Zip", true),
        ZPK("zpk", R.string.vb_r2_dev_brand_amazfit_huami, "Amazfit", true),
        WFZ("wfz", R.string.vb_r2_dev_brand_amazfit_huami, "Amazfit", false),
        PBW("pbw", null, "Pebble", true),
        PRG("prg", null, "Garmin", false),
        WFB("wfb", null, "Fossil HR", false);

        /** The brand and the extension, e.g. "Huawei · .hwt". */
        fun brandAndExt(context: Context): String = "${chipLabelRes?.let { context.getString(it) } ?: chipLabel} · .$ext"

        companion object {
            @JvmField
            val byExt: Map<String, WatchfaceFormat> = entries.associateBy { it.ext }
        }
    }

    /**
     * Both fields are empty strings, never null, when nothing is stored for the address and face
     * id.
     */
    data class Note(val name: String, val text: String)

    /**
     * Built by snapshot from the JSON fields id, name, version, current and factory of each stored
     * entry.
     */
    data class Face(val id: String, val name: String, val version: String, val current: Boolean, val factory: Boolean)

    /**
     * timestamp is read from the stored JSON's "time" field.
     */
    data class Snapshot(val timestamp: Long, val faces: ArrayList<Face>)

    /**
     * Unlike deviceProfile, exceptions thrown by the coordinator are not caught here.
     */
    @JvmStatic
    fun supports(device: GBDevice): Boolean {
        val coordinator = device.getDeviceCoordinator()
        return coordinator is HuaweiCoordinator && coordinator.supportsWatchfaceManagement(device)
    }

    @JvmStatic
    fun deviceProfile(context: Context?, device: GBDevice): DeviceWatchfaceProfile? {
        // Every coordinator call is wrapped in runCatching, so a throwing coordinator degrades to
        // null or false; if the coordinator itself cannot be obtained there is no profile.
        val coordinator = runCatching { device.getDeviceCoordinator() }.getOrNull() ?: return null
        // A failed kind lookup leaves kind null, which is in neither set, so the device is neither
        // excluded nor counted as a known wearable.
        val kind = runCatching { coordinator.getDeviceKind(device) }.getOrNull()
        // The scale check is separate from the kind set, so a scale reporting some other kind is
        // still excluded.
        if (kind in NON_WATCHFACE_DEVICE_KINDS || VitaBridgeScalePowerManager.isScaleDevice(device)) return null

        val appsClass = runCatching { coordinator.getAppsManagementActivity(device) }.getOrNull()
        val designerClass = runCatching { coordinator.getWatchfaceDesignerActivity(device) }.getOrNull()
        val nativeWatchfacesSupported = runCatching { coordinator.supportsWatchfaceManagement(device) }.getOrDefault(false)
        val appsSupported = runCatching { coordinator.supportsAppsManagement(device) }.getOrDefault(false)
        val flashingSupported = runCatching { coordinator.supportsFlashing(device) }.getOrDefault(false)
        val isKnownWearable = kind in WEARABLE_DEVICE_KINDS

        // Branches are tried in order and the first coordinator type match wins; a
        // HuaweiCoordinator without native support falls through to the generic fallback below.
        if (coordinator is HuaweiCoordinator && nativeWatchfacesSupported) {
            // Same prefix test as in compatibility; the two must agree, or a device would be
            // offered one extension and then rejected for it.
            val honor = device.type.name.startsWith("HONOR")
            // context may be null, so each resource string falls back to a built-in literal.
            return DeviceWatchfaceProfile(
                ManagementMode.VITABRIDGE_NATIVE,
                if (honor) context?.getString(R.string.vb_r2_dev_brand_honor) ?: "荣耀" else context?.getString(R.string.vb_r2_dev_brand_huawei) ?: "华为",
                setOf(if (honor) "hnt" else "hwt"),
                if (honor) context?.getString(R.string.vb_r2_dev_wf_hint_honor) ?: "荣耀 · .hnt" else context?.getString(R.string.vb_r2_dev_wf_hint_huawei) ?: "华为 · .hwt",
                appsClass,
            )
        }

        if (coordinator is GarminCoordinator) {
            val mode = if (appsSupported && appsClass != null) ManagementMode.UPSTREAM_APP_MANAGER else ManagementMode.INSTALLER_ONLY
            return DeviceWatchfaceProfile(mode, "Garmin", setOf("prg"), "Garmin · .prg", appsClass)
        }

        // Any single signal is enough; for example a WATCH kind with no apps, designer or flashing
        // support still yields an INSTALLER_ONLY profile.
        val hasWatchfaceCapability = nativeWatchfacesSupported || appsSupported || appsClass != null || designerClass != null || isKnownWearable || flashingSupported
        if (!hasWatchfaceCapability) return null

        // A designer activity outranks an apps activity when both exist.
        val mode = when {
            designerClass != null -> ManagementMode.DESIGNER
            appsClass != null -> ManagementMode.UPSTREAM_APP_MANAGER
            else -> ManagementMode.INSTALLER_ONLY
        }
        // A blank or throwing manufacturer falls back to the resource string, then to the literal.
        val brand = runCatching { coordinator.manufacturer }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: context?.getString(R.string.vb_r2_dev_brand_generic_wearable)
            ?: "通用穿戴"
        // VITABRIDGE_NATIVE cannot reach this point, but the when must cover every mode.
        val hint = when (mode) {
            ManagementMode.VITABRIDGE_NATIVE, ManagementMode.INSTALLER_ONLY ->
                context?.getString(R.string.vb_r2_dev_wf_hint_generic_installer) ?: "支持表盘与文件安装"
            ManagementMode.UPSTREAM_APP_MANAGER ->
                context?.getString(R.string.vb_r2_dev_wf_hint_generic_manager) ?: "支持表盘管理与文件安装"
            ManagementMode.DESIGNER ->
                context?.getString(R.string.vb_r2_dev_wf_hint_generic_designer) ?: "支持表盘设计器与安装"
        }
        // The empty extension set means compatibility never rejects these devices by extension.
        return DeviceWatchfaceProfile(mode, brand, emptySet(), hint, designerClass ?: appsClass)
    }

    /**
     * Creates the folder on each call if absent, so callers can write into it directly.
     */
    @JvmStatic
    fun directory(context: Context): File =
        File(context.filesDir, "watchface-library").also { it.mkdirs() }

    /**
     * Takes the lowercased text after the last dot and keeps it only if WatchfaceFormat.byExt
     * knows it; "Face.HWT" becomes "hwt" when that key is known, and a name without a dot looks up
     * "".
     */
    @JvmStatic
    fun extension(fileName: String): String? {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return ext.takeIf { WatchfaceFormat.byExt[it] != null }
    }

    /**
     * Uses the provider's display name, then the URI's last path segment, then ""; query failures
     * are swallowed by runCatching.
     */
    @JvmStatic
    fun fileName(context: Context, uri: Uri): String {
        val name = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
        return name ?: uri.lastPathSegment ?: ""
    }

    /**
     * Null whenever extension does not recognise the name.
     */
    @JvmStatic
    fun formatOf(fileName: String): WatchfaceFormat? {
        val ext = extension(fileName) ?: return null
        return WatchfaceFormat.byExt[ext.lowercase()]
    }

    /**
     * Returns null when the file may be installed, otherwise a message. For non-native modes only
     * the extension matters: a profile accepting {"prg"} given "zip" returns the brand-expected
     * message listing ".prg".
     */
    @JvmStatic
    fun compatibility(device: GBDevice, ext: String, screenRes: String, context: Context? = null): String? {
        val e = ext.lowercase()
        val profile = deviceProfile(context, device) ?: return context?.getString(R.string.vb_r2_dev_wf_compat_unsupported_device) ?: "该设备不支持表盘管理"
        val accepted = profile.acceptedExtensions
        val brand = profile.brandLabel
        if (profile.mode != ManagementMode.VITABRIDGE_NATIVE) {
            if (accepted.isNotEmpty() && e !in accepted) {
                return context?.getString(R.string.vb_r2_dev_wf_compat_brand_expected, brand, accepted.joinToString(" / ") { ".$it" }) ?: "$brand 设备需要 ${accepted.joinToString(" / ") { ".$it" }} 表盘"
            }
            return null
        }

        // An HONOR-prefixed type must get "hnt" and any other type must not; for example HONOR
        // with "hwt" returns the need-.hnt message, and non-HONOR with "hnt" returns the need-.hwt
        // message.
        val honor = device.type.name.startsWith("HONOR")
        if (honor != (e == "hnt")) {
            return if (honor) {
                context?.getString(R.string.vb_r2_dev_wf_compat_need_hnt) ?: "荣耀设备需要 .hnt 表盘"
            } else {
                context?.getString(R.string.vb_r2_dev_wf_compat_need_hwt) ?: "华为设备需要 .hwt 表盘"
            }
        }

        // With no stored params both values become 0, which yields the need-to-connect message.
        val spec = HuaweiDeviceStateManager.get(device).watchfaceDeviceParams
        // Narrowing to Short wraps large values, and anything ending up zero or below is treated
        // as unknown.
        val nonTouch = spec?.width?.toShort()?.toInt() ?: 0
        val touch = spec?.height?.toShort()?.toInt() ?: 0
        if (nonTouch <= 0 || touch <= 0) {
            return context?.getString(R.string.vb_r2_dev_wf_compat_need_connect_screen) ?: "连接设备后才能确认屏幕规格"
        }
        // For example 466 and 466 give "466*466", which must equal the expected entry for
        // screenRes.
        val spec2 = "$nonTouch*$touch"
        val expected = mapOf(
            "HWHD01" to "390*390", "HWHD02" to "454*454", "HWHD03" to "240*120",
            "HWHD04" to "160*80", "HWHD05" to "460*188", "HWHD06" to "456*280",
            "HWHD07" to "368*194", "HWHD08" to "320*320", "HWHD09" to "466*466",
            "HWHD10" to "360*320", "HWHD11" to "480*336", "HWHD12" to "240*240",
            "HWHD13" to "480*408", "HWHD14" to "482*286", "HNHD01" to "466*466",
            "HNHD02" to "368*194", "HNHD03" to "450*390", "HNHD04" to "454*454",
            "HNHD05" to "402*256", "QXHD01" to "402*256", "QXHD02" to "502*410",
        )
        // 未知的屏幕规格代码同样视为不符
        if (screenRes in expected && spec2 == expected[screenRes]) return null
        return context?.getString(R.string.vb_r2_dev_wf_compat_screen_mismatch) ?: "表盘屏幕规格与设备不符"
    }

    /**
     * honor and screen come from the caller; if either is missing the package counts as
     * unrecognised before anything else is checked.
     */
    @JvmStatic
    fun packageCompatibility(context: Context, device: GBDevice, uri: Uri, honor: Boolean?, screen: String?): String? {
        if (honor == null || screen.isNullOrBlank()) {
            return context.getString(R.string.vb_r2_dev_wf_compat_unrecognized)
        }
        val expectedExt = if (honor) "hnt" else "hwt"
        // The file's own extension is compared only when extension recognises it; for example
        // honor true with "a.hwt" returns the mismatch message naming "hwt", while an unknown
        // extension skips straight to compatibility.
        extension(fileName(context, uri))?.let { actual ->
            if (actual != expectedExt) {
                return context.getString(R.string.vb_r2_dev_wf_compat_ext_mismatch, actual)
            }
        }
        return compatibility(device, expectedExt, screen, context)
    }

    /**
     * Address and face id are URI-encoded so characters such as ':' or '/' cannot add path
     * segments, and the per-address folder is created on each call.
     */
    @JvmStatic
    fun cover(context: Context, address: String, faceId: String): File {
        val dir = File(context.filesDir, "watchface-covers/${Uri.encode(address)}").apply { mkdirs() }
        return File(dir, "${Uri.encode(faceId)}.jpg")
    }

    /**
     * Colons are removed from the address but faceId is used as is; "AA:BB" with face "7" gives
     * "installed-AABB-7".
     */
    @JvmStatic
    fun defaultCoverKey(address: String, faceId: String): String =
        "installed-${address.replace(":", "")}-$faceId"

    /**
     * Returns null when nothing is stored; malformed JSON or a missing field throws a
     * JSONException that is not caught here.
     */
    @JvmStatic
    fun snapshot(context: Context, address: String): Snapshot? {
        val raw = context.getSharedPreferences("vitabridge_watchfaces", Context.MODE_PRIVATE)
            .getString("snapshot:$address", null) ?: return null
        val json = JSONObject(raw)
        val array = json.getJSONArray("faces")
        val faces = ArrayList<Face>(array.length())
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            faces.add(
                Face(
                    Objects.requireNonNull(item.getString("id")),
                    Objects.requireNonNull(item.getString("name")),
                    Objects.requireNonNull(item.getString("version")),
                    item.getBoolean("current"), item.getBoolean("factory"),
                )
            )
        }
        return Snapshot(json.getLong("time"), faces)
    }

    @JvmStatic
    fun note(context: Context, address: String, faceId: String): Note {
        // Name and note are kept under separate "name:" and "note:" keys for the same address and
        // face id.
        val prefs = context.getSharedPreferences("vitabridge_watchfaces", Context.MODE_PRIVATE)
        return Note(prefs.getString("name:$address:$faceId", "") ?: "", prefs.getString("note:$address:$faceId", "") ?: "")
    }

    /**
     * Null when no package has been stored for this address and face id.
     */
    @JvmStatic
    fun packageName(context: Context, address: String, faceId: String): String? =
        context.getSharedPreferences("vitabridge_watchfaces", Context.MODE_PRIVATE)
            .getString("package:$address:$faceId", null)

    /**
     * The authority is the app package name plus ".screenshot_provider"; FileProvider throws
     * IllegalArgumentException for a file outside that provider's configured paths.
     */
    @JvmStatic
    fun libraryUri(context: ContextWrapper, file: File): Uri =
        FileProvider.getUriForFile(
            context, context.packageName + ".screenshot_provider", file,
        )

    /**
     * Saves the picked image as the cover of face coverId on the device at address (scaled, as a
     * JPEG) off the main thread, then redraws the screen.
     */
    suspend fun shareCover(activity: VitaBridgeWatchfaceActivity, uri: Uri, address: String, coverId: String) {
        withContext(Dispatchers.IO) { saveCoverTask(activity, uri, address, coverId)(this) }
        activity.render()
    }

    /**
     * A stored title that is blank is returned as null, the same as a missing one.
     */
    @JvmStatic
    fun libraryTitle(activity: VitaBridgeWatchfaceActivity, file: String): String? =
        activity.getSharedPreferences("vitabridge_watchfaces", Context.MODE_PRIVATE)
            .getString("libtitle:$file", null)
            ?.takeIf { it.isNotBlank() }
}
