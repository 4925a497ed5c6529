/*
 * Builds an equalizer editor screen in code for one device, with a curve view, one vertical slider
 * per edit band, a master-gain seek bar and save, import and reset buttons. Band gains are stored
 * as whole dB in the device's own shared preferences, one key per band. Every edit updates those
 * preferences first and then calls applyDraft, so the "soundpeats_eq_draft" configuration is sent
 * only after the stored values are current. The curve view and the sliders mirror each other, and
 * syncingSliders stops a batch of slider updates made in code from writing and sending once per
 * band.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.soundpeats

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog

import com.google.android.material.button.MaterialButton

import kotlin.math.roundToInt

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity
import nodomain.freeyourgadget.gadgetbridge.devices.soundpeats.SoundpeatsCustomEqStore
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.vitabridge.R

class SoundpeatsEqEditorActivity : AbstractGBActivity() {
    private lateinit var device: GBDevice
    private lateinit var equalizerView: SoundpeatsEqualizerView
    private lateinit var masterLabel: TextView
    private val bandSliders = ArrayList<SoundpeatsBandSlider>()
    private val bandValueLabels = ArrayList<TextView>()
    private var syncingSliders = false
    /**
     * One preference key per edit-band index, for example "soundpeats_eq_band_0" for the first
     * band, so the order of EDIT_BANDS decides which key each slider and curve point uses.
     */
    private val bandKeys = SoundpeatsCustomEqStore.EDIT_BANDS.indices.map { "soundpeats_eq_band_$it" }

    /** Loads an EQ file into the editor and sends it: an imported one, or a saved preset picked from the menu. */
    private val eqFileLoader = ActivityResultCallback<Uri?> { uri ->
            uri ?: return@ActivityResultCallback
            // Opening, parsing and applying the file all run inside runCatching, so any exception
            // ends in the log-and-toast branch. A null input stream silently does nothing.
            runCatching {
                contentResolver.openInputStream(uri)?.use { input ->
                    val imported = SoundpeatsCustomEqStore.parseEqTxt(input.readBytes())
                    writeGains(imported)
                    equalizerView.setGains(imported)
                    // getOrNull skips imported values that have no matching slider. Sliders beyond
                    // the end of the imported list keep their old position.
                    imported.forEachIndexed { index, v ->
                        bandSliders.getOrNull(index)?.value = v.toFloat()
                        bandValueLabels.getOrNull(index)?.text = formatDb(v.roundToInt())
                    }
                    applyDraft()
                }
            }.onFailure {
                // The logging and the toast are wrapped again so that a failure while reporting
                // cannot escape the result callback.
                runCatching {
                    GBApplication.LOG.error("Failed to read imported EQ file", it)
                    Toast.makeText(this, R.string.soundpeats_custom_eq_import_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }

    private val importLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument(), eqFileLoader)

    /** The saved presets, by name; picking one loads it as an import does. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        SoundpeatsCustomEqStore.listCustomEqPresets().forEachIndexed { index, preset -> menu.add(Menu.NONE, Menu.FIRST + index, index, preset.name) }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        val preset = SoundpeatsCustomEqStore.listCustomEqPresets().getOrNull(item.itemId - Menu.FIRST) ?: return super.onOptionsItemSelected(item)
        eqFileLoader.onActivityResult(Uri.fromFile(preset.file))
        return true
    }

    private fun applyDraft() {
        // Callers always store the gains before calling this. It sends only the configuration key.
        GBApplication.deviceService(device).onSendConfiguration("soundpeats_eq_draft")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a device there is no address to scope the preferences, so the activity closes
        // before the lateinit device field is ever read.
        val deviceValue = intent.getParcelableExtra<GBDevice>(GBDevice.EXTRA_DEVICE)
        if (deviceValue == null) {
            finish()
            return
        }
        device = deviceValue
        val density = resources.displayMetrics.density
        // Converts 16 dp to pixels, for example 32 px at a density of 2.0.
        val pad = (16 * density).toInt()
        val rootColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        equalizerView = SoundpeatsEqualizerView(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Keys that have never been stored read as 0 dB.
            setGains(readGains())
            setOnGainsChanged { values ->
                writeGains(values)
                // While a batch update is running, the sliders are not pushed back from the curve.
                // The preferences are still written and a draft is still sent.
                if (!syncingSliders) {
                    values.forEachIndexed { index, v ->
                        bandSliders.getOrNull(index)?.value = v.toFloat()
                        bandValueLabels.getOrNull(index)?.text = formatDb(v.roundToInt())
                    }
                }
                applyDraft()
            }
        }
        rootColumn.addView(equalizerView)
        rootColumn.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (20 * density).toInt())
        })
        val controlsRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            setPadding(0, 0, 0, (18 * density).toInt())
        }
        // A single snapshot is used to set the starting label text and slider position for every
        // band.
        val currentGains = readGains()
        SoundpeatsCustomEqStore.EDIT_BANDS.forEachIndexed { index, freq ->
            val column = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                val hp = (6 * density).toInt()
                setPadding(hp, 0, hp, 0)
            }
            val valueLabel = TextView(this).apply {
                text = formatDb(currentGains.getOrElse(index) { 0.0 }.roundToInt())
                gravity = Gravity.CENTER
                bandValueLabels.add(this)
            }
            val slider = SoundpeatsBandSlider(this).apply {
                minDb = -12f
                maxDb = 12f
                value = currentGains.getOrElse(index) { 0.0 }.toFloat()
                layoutParams = LinearLayout.LayoutParams((32 * density).toInt(), (160 * density).toInt())
                // The final value of a drag reloads every band from the preferences and replaces
                // only this band with the rounded value, so 4.6 is stored as 5.0. It then redraws
                // the curve and sends a draft. The value label follows the drag, even during a
                // batch update.
                onValueChanged = { value, isFinal ->
                    val v = value as Float
                    if (!syncingSliders && isFinal == true) {
                        val updated = readGains().toMutableList()
                        updated[index] = v.roundToInt().toDouble()
                        writeGains(updated)
                        equalizerView.setGains(updated)
                        applyDraft()
                    }
                    valueLabel.text = formatDb(v.roundToInt())
                }
            }
            bandSliders.add(slider)
            val freqLabel = TextView(this).apply {
                text = SoundpeatsCustomEqStore.bandLabel(freq)
                gravity = Gravity.CENTER
            }
            column.addView(freqLabel)
            column.addView(slider)
            column.addView(valueLabel)
            controlsRow.addView(column)
        }
        rootColumn.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = true
            isScrollbarFadingEnabled = false
            setPadding(0, 0, 0, (30 * density).toInt())
            addView(controlsRow)
        })

        rootColumn.addView(TextView(this).apply {
            text = getString(R.string.soundpeats_eq_master_gain)
            setPadding(0, pad, 0, 0)
        })
        masterLabel = TextView(this).apply {
            gravity = Gravity.END
            text = formatDb(prefs().getInt("soundpeats_eq_master", -2))
        }
        rootColumn.addView(masterLabel)
        // Progress 0..18 maps to a master gain of -12..+6 dB
        rootColumn.addView(SeekBar(this).apply {
            max = 18
            // The default of -2 dB gives a starting progress of 10.
            progress = prefs().getInt("soundpeats_eq_master", -2) + 12
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    val value = progress - 12
                    prefs().edit().putInt("soundpeats_eq_master", value).apply()
                    masterLabel.text = formatDb(value)
                    // Progress changes always save the value and relabel it, but only a drag by
                    // the user sends a draft.
                    if (fromUser) applyDraft()
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            })
        })

        rootColumn.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (24 * density).toInt())
        })
        rootColumn.addView(MaterialButton(this).apply {
            text = getString(R.string.soundpeats_custom_eq_save)
            setOnClickListener {
                val nameField = EditText(this@SoundpeatsEqEditorActivity).apply { hint = getString(R.string.soundpeats_custom_eq_name) }
                AlertDialog.Builder(this@SoundpeatsEqEditorActivity)
                    .setTitle(R.string.soundpeats_custom_eq_save)
                    .setView(nameField)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        runCatching {
                            // Saves the gains as stored in the preferences, not as shown on
                            // screen. A null name field becomes an empty string.
                            val outFile = SoundpeatsCustomEqStore.saveCustomEq(readGains(), nameField.text?.toString().orEmpty(), null)
                            // Lists the preset file names only for the log line below.
                            val members = SoundpeatsCustomEqStore.listCustomEqPresets().joinToString(", ") { it.file.name }
                            GBApplication.LOG.info("Saved custom EQ file: {}. current presets after save: [{}]", outFile.absolutePath, members)
                            Toast.makeText(this@SoundpeatsEqEditorActivity,
                                getString(R.string.soundpeats_custom_eq_saved),
                                Toast.LENGTH_SHORT).show()
                            // Rebuilds the options menu now that the stored presets have changed.
                            invalidateOptionsMenu()
                        }.onFailure {
                            GBApplication.LOG.error("Failed to save custom EQ from editor", it)
                            Toast.makeText(this@SoundpeatsEqEditorActivity,
                                getString(R.string.soundpeats_custom_eq_save_failed, it.message ?: "unknown error"),
                                Toast.LENGTH_LONG).show()
                        }
                    }.show()
            }
        })
        rootColumn.addView(MaterialButton(this).apply {
            text = getString(R.string.soundpeats_custom_eq_import)
            setOnClickListener { importLauncher.launch(arrayOf("text/plain", "application/octet-stream", "*/*")) }
        })
        rootColumn.addView(MaterialButton(this).apply {
            text = getString(R.string.soundpeats_custom_eq_reset)
            setOnClickListener {
                // One 0.0 entry per edit band, so reset covers exactly the bands that have keys.
                val zeros = List(SoundpeatsCustomEqStore.EDIT_BANDS.size) { 0.0 }
                equalizerView.setGains(zeros)
                // The flag is set before the sliders move, so each slider callback only relabels.
                // The single write and draft below then replace what would otherwise be one write
                // and one send per band.
                syncingSliders = true
                bandSliders.forEachIndexed { index, slider ->
                    slider.value = zeros[index].toFloat()
                    bandValueLabels.getOrNull(index)?.text = formatDb(zeros[index].roundToInt())
                }
                syncingSliders = false
                writeGains(zeros)
                applyDraft()
            }
        })

        setContentView(ScrollView(this).apply { addView(rootColumn) })
        supportActionBar?.setTitle(R.string.soundpeats_custom_eq)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Formats whole dB through a string resource, for example for -2.
     */
    private fun formatDb(value: Int): String = getString(R.string.soundpeats_db_value, value)

    /**
     * Looked up by device address on each call, so every device keeps its own gains and master
     * value.
     */
    private fun prefs() = GBApplication.getDeviceSpecificSharedPrefs(device.address)

    /**
     * Returns one entry per band key, in key order. Each stored whole dB value is widened to
     * Double.
     */
    private fun readGains(): ArrayList<Double> = ArrayList<Double>(bandKeys.size).also { result ->
        bandKeys.forEach { result.add(prefs().getInt(it, 0).toDouble()) }
    }

    /**
     * Writes all values in one editor and commits them with apply, each rounded to whole dB (an
     * imported -2.6 is stored as -3). Value i goes to bandKeys[i]; values past the last band are
     * left out.
     */
    private fun writeGains(values: List<Double>) {
        prefs().edit().apply {
            values.take(bandKeys.size).forEachIndexed { index, double -> putInt(bandKeys[index], double.roundToInt()) }
        }.apply()
    }
}
