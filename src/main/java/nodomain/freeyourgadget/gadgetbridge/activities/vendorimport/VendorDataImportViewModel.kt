/*
 * Holds the import screen's state across activity recreation. scan() records the picked uri, reads
 * the export with importer on the IO dispatcher, and publishes Scanning and then Done or Failed
 * through scanState, which the activity observes. The selection sets are edited directly by the
 * activity's check boxes.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.vendorimport

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.devices.garmin.GarminVendorDataImporter
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorDataCategory
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorDataImporter
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorExport
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorExportDevice

/** The picked export, what its scan found and what the user chose to import from it. */
class VendorDataImportViewModel : ViewModel() {
    sealed class ScanState {
        object Idle : ScanState()
        object Scanning : ScanState()
        class Done(val export: VendorExport) : ScanState()
        class Failed(val message: String) : ScanState()
    }

    /**
     * Every export is read by this one importer; the activity also takes its instructions from it.
     */
    val importer: VendorDataImporter = GarminVendorDataImporter()

    @JvmField
    val scanState = MutableLiveData<ScanState>(ScanState.Idle)

    @JvmField
    var selectedDevice: VendorExportDevice? = null

    @JvmField
    val selectedCategories = LinkedHashSet<VendorDataCategory>()

    @JvmField
    val selectedAppCategories = LinkedHashSet<VendorDataCategory>()

    var uri: Uri? = null

    fun scan(context: Context, uri: Uri) {
        this.uri = uri
        // A new file drops the earlier device and category choice before scanning starts.
        selectedDevice = null
        selectedCategories.clear()
        scanState.value = ScanState.Scanning
        viewModelScope.launch {
            scanState.value = try {
                val export = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)!!.use { importer.scan(context, it) }
                }
                // App categories are reset only once a scan succeeds, and then all of them start
                // selected.
                selectedAppCategories.clear()
                selectedAppCategories.addAll(export.appCounts.keys)
                ScanState.Done(export)
            } catch (e: Exception) {
                // Falls back to the exception's class name, so Failed always carries text.
                ScanState.Failed(e.message ?: e.javaClass.simpleName)
            }
        }
    }
}
