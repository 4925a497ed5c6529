/*
 * Import of the data that a device maker's account export holds: an importer summarises an export
 * (scan) so the user can pick a device and categories, then imports that selection (importData),
 * telling each item's result to a listener.
 */
package nodomain.freeyourgadget.gadgetbridge.vendorimport

import android.content.Context
import java.io.InputStream
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice

interface VendorDataImporter {
    /** String resource ids of the steps that get the export from the maker, in order. */
    val instructions: List<Int>

    suspend fun scan(context: Context, stream: InputStream): VendorExport

    suspend fun importData(
        context: Context,
        device: GBDevice,
        stream: InputStream,
        selection: VendorImportSelection,
        listener: VendorImportListener,
    )
}

/** The kinds of data an export can hold. */
enum class VendorDataCategory {
    WORKOUTS,
    ACTIVITY,
    SLEEP,
    HRV,
    METRICS,
    HYDRATION,
    OTHER,
}

/** What a scan found: the devices of the export and the counts of data kept by the maker's app. */
class VendorExport(
    @JvmField val devices: List<VendorExportDevice>,
    @JvmField val appCounts: Map<VendorDataCategory, Int>,
)

/** The device (its export id) and the categories, of the device and of the app, to import. */
class VendorImportSelection(
    val deviceId: String,
    val categories: Set<VendorDataCategory>,
    val appCategories: Set<VendorDataCategory>,
)

enum class VendorImportItemResult {
    IMPORTED,
    SKIPPED,
    FAILED,
}

fun interface VendorImportListener {
    fun onItem(category: VendorDataCategory, result: VendorImportItemResult)
}
