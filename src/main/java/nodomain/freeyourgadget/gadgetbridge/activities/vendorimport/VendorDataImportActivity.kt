/*
 * Imports a device maker's account export into a device: shows the steps that get the export,
 * lets the user pick the zip, scans it, offers its devices (one chosen at a time) and their data
 * categories, and imports the chosen ones, counting what was imported, skipped or failed.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.vendorimport

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity
import nodomain.freeyourgadget.gadgetbridge.databinding.ItemVendorImportDeviceBinding
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.GB
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorDataCategory
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorExport
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorImportItemResult
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorImportSelection
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.ItemPositionClickListener
import nodomain.freeyourgadget.vitabridge.R

/**
 * onCreate wires the picker and buttons and observes the view model's scan state. Each scan change
 * and each step of an import goes through render, which rebuilds the status line, the device rows
 * and the category boxes. startImport runs the import on the IO dispatcher, counts each result
 * into an ImportState, and then renders once more.
 */
class VendorDataImportActivity : AbstractGBActivity() {
    /** Counts of the running or finished import, by result. */
    class ImportState(val counts: MutableMap<VendorImportItemResult, Int> = LinkedHashMap(), var done: Boolean = false)

    val viewModel: VendorDataImportViewModel by viewModels()

    /**
     * Null until the first import starts; after that, render shows its counts instead of the scan
     * status.
     */
    @JvmField
    var importState: ImportState? = null

    private lateinit var device: GBDevice
    private lateinit var status: TextView
    private lateinit var devices: LinearLayout
    private lateinit var categories: LinearLayout
    private lateinit var importButton: Button
    /**
     * The export whose device rows are on screen. It is compared by identity, so rows are rebuilt
     * only for a new scan result.
     */
    private var shownExport: VendorExport? = null

    /**
     * A cancelled picker gives null and changes nothing.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.scan(this, uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The device the data goes into must come with the intent.
        device = intent.getParcelableExtra(GBDevice.EXTRA_DEVICE)!!
        setContentView(R.layout.activity_vendor_data_import)
        // Each instruction string is numbered from 1, one per line.
        findViewById<TextView>(R.id.vendor_import_instructions).text =
            viewModel.importer.instructions.mapIndexed { i, step -> "${i + 1}. ${getString(step)}" }.joinToString("\n")
        status = findViewById(R.id.vendor_import_status)
        devices = findViewById(R.id.vendor_import_devices)
        categories = findViewById(R.id.vendor_import_categories)
        importButton = findViewById(R.id.vendor_import_start)
        findViewById<Button>(R.id.vendor_import_pick).setOnClickListener {
            picker.launch(arrayOf("application/zip", "application/octet-stream"))
        }
        importButton.setOnClickListener { startImport() }
        viewModel.scanState.observe(this) { render(it, importState) }
    }

    fun render(scanState: VendorDataImportViewModel.ScanState, importState: ImportState?) {
        // A started import takes priority over the scan status. With no import and either an idle
        // scan or one that found devices, the line is empty.
        status.text = when {
            importState != null -> getString(
                if (importState.done) R.string.vendor_import_done else R.string.vendor_import_running,
                importState.counts[VendorImportItemResult.IMPORTED] ?: 0,
                importState.counts[VendorImportItemResult.SKIPPED] ?: 0,
                importState.counts[VendorImportItemResult.FAILED] ?: 0,
            )
            scanState is VendorDataImportViewModel.ScanState.Scanning -> getString(R.string.vendor_import_scanning)
            scanState is VendorDataImportViewModel.ScanState.Failed -> getString(R.string.vendor_import_failed, scanState.message)
            scanState is VendorDataImportViewModel.ScanState.Done && scanState.export.devices.isEmpty() -> getString(R.string.vendor_import_no_devices)
            else -> ""
        }
        val export = (scanState as? VendorDataImportViewModel.ScanState.Done)?.export
        if (export !== shownExport) {
            shownExport = export
            devices.removeAllViews()
            val buttons = ArrayList<ItemVendorImportDeviceBinding>()
            export?.devices?.forEachIndexed { index, found ->
                val binding = ItemVendorImportDeviceBinding.inflate(layoutInflater, devices, true)
                // The row shows the serial number, or the name when there is none, and below it
                // the date range when a first date exists.
                binding.vendorImportDeviceButton.text = listOfNotNull(found.serialNumber ?: found.name, found.firstDate?.let { "$it – ${found.lastDate}" })
                    .joinToString("\n")
                binding.vendorImportDeviceButton.setOnClickListener(ItemPositionClickListener(this, export, index, buttons, 2))
                buttons.add(binding)
            }
        }
        // Category boxes are rebuilt on every render: first from the chosen device's counts, then
        // from the export's app counts.
        categories.removeAllViews()
        val chosen = viewModel.selectedDevice
        chosen?.counts?.forEach { (category, count) -> categoryRow(category, count, viewModel.selectedCategories) }
        export?.appCounts?.forEach { (category, count) -> categoryRow(category, count, viewModel.selectedAppCategories) }
        // Enabled once a device is chosen and no import is running: an importState that is null or
        // done gives true, and a running import gives false.
        importButton.isEnabled = chosen != null && importState?.done != false
    }

    private fun categoryRow(category: VendorDataCategory, count: Int, selected: MutableSet<VendorDataCategory>) {
        categories.addView(CheckBox(this).apply {
            // Enum names are shown lower-cased with a capital first letter, so HEART_RATE becomes
            // Heart_rate.
            text = getString(R.string.vendor_import_category, category.name.lowercase().replaceFirstChar { it.uppercase() }, count)
            isChecked = category in selected
            // Edits the view model's set directly, so choices survive re-renders and recreation.
            setOnCheckedChangeListener { _, checked -> if (checked) selected.add(category) else selected.remove(category) }
        })
    }

    private fun startImport() {
        val chosen = viewModel.selectedDevice ?: return
        val uri = viewModel.uri ?: return
        // The sets are copied, so ticking boxes while the import runs does not change what is
        // imported.
        val selection = VendorImportSelection(chosen.id, viewModel.selectedCategories.toSet(), viewModel.selectedAppCategories.toSet())
        val state = ImportState()
        importState = state
        // Shows the running state with zero counts before the import begins.
        render(viewModel.scanState.value!!, state)
        lifecycleScope.launch {
            try {
                // NonCancellable lets the import run to its end even if the activity's scope is
                // cancelled meanwhile.
                withContext(Dispatchers.IO + NonCancellable) {
                    contentResolver.openInputStream(uri)!!.use { stream ->
                        viewModel.importer.importData(this@VendorDataImportActivity, device, stream, selection) { _, result ->
                            synchronized(state) { state.counts[result] = (state.counts[result] ?: 0) + 1 }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception, whether from opening the stream or from the import, adds one
                // failure on top of those already counted.
                state.counts[VendorImportItemResult.FAILED] = (state.counts[VendorImportItemResult.FAILED] ?: 0) + 1
            }
            // Marked done whether or not it failed, which re-enables the import button on the next
            // render.
            state.done = true
            // Signalled after every import, failed or not.
            GB.signalActivityDataFinish(device)
            render(viewModel.scanState.value!!, state)
        }
    }
}
