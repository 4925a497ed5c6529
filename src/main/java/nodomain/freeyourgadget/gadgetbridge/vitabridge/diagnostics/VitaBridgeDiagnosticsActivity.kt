/*
 * Runs a diagnostics screen that records a device problem, lets the user describe it, previews the
 * report and uploads it. Every screen is rebuilt from scratch: reset clears the container and then
 * startPage, edit or preview add their rows and buttons. The edit form builds a JSON draft through
 * saveDraft, preview shows that draft and sends it with VitaBridgeDiagnosticsUpload, and
 * handleFailure turns errors into a dialog that reloads the screen. The fields previewedDraft and
 * saveDraft always describe the screen on display, so onSaveInstanceState can store it and
 * onCreate can restore it.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.diagnostics

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.coroutineScope

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeButtons
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.dp
import nodomain.freeyourgadget.vitabridge.R

import org.json.JSONObject
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgePage

class VitaBridgeDiagnosticsActivity : AbstractGBActivity() {
    /**
     * categories and categoryLabels are parallel lists: a category's position in one picks its
     * label in the other, and drafts store that position as the category name.
     */
    companion object {
        @JvmField
        val categories = listOf("pairing", "connection", "sync", "feature", "other")
        @JvmField
        val categoryLabels = listOf(
            R.string.vb_diagnostics_pair,
            R.string.vb_diagnostics_connection,
            R.string.vb_diagnostics_sync,
            R.string.vb_diagnostics_feature,
            R.string.vb_diagnostics_other
        )
        /**
         * Keys here must cover every stage and outcome value that can appear in a draft's events,
         * because preview looks them up with getValue.
         */
        @JvmField
        val stageLabels = mapOf(
            "scan" to R.string.vb_diagnostics_scan, "pair" to R.string.vb_diagnostics_pair,
            "connection" to R.string.vb_diagnostics_connection, "sync" to R.string.vb_diagnostics_sync,
            "driver" to R.string.vb_diagnostics_driver
        )
        @JvmField
        val outcomeLabels = mapOf(
            "started" to R.string.vb_diagnostics_event_started, "success" to R.string.vb_diagnostics_event_success,
            "failed" to R.string.vb_diagnostics_event_failed, "observed" to R.string.vb_diagnostics_event_observed
        )

        /** Opens the report screen for a device, for a pairing problem or a device already added. */
        @JvmStatic
        fun open(context: Context, pairing: Boolean, address: String?, model: String?, firmware: String?) {
            context.startActivity(Intent(context, VitaBridgeDiagnosticsActivity::class.java)
                .putExtra("pairing", pairing).putExtra("address", address)
                .putExtra("model", model).putExtra("firmware", firmware))
        }
    }

    /**
     * Recreated in onCreate and holds the layout container (pois) that every screen is drawn into.
     */
    lateinit var page: VitaBridgePage
    lateinit var upload: VitaBridgeDiagnosticsUpload
    /**
     * Set while a send or discard is running so that repeated taps on the primary button are
     * ignored.
     */
    var busy = false
    /**
     * Non-null only while a preview, normal or failure, is on display.
     */
    var previewedDraft: String? = null
    /**
     * Builds the current form's draft on demand, and is set only while the edit form is on
     * display.
     */
    var saveDraft: (() -> JSONObject)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = VitaBridgePage(this, getString(R.string.vb_diagnostics_title), true)
        upload = VitaBridgeDiagnosticsUpload(applicationContext)
        // A restored draft always reopens in preview; a stored preview flag brings it back in the
        // retry-and-delete variant, and no draft opens the start page.
        renderInitial(savedInstanceState?.getString("draft"), savedInstanceState?.getBoolean("preview") == true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keep either the previewed report or the current form state.
        val draft = previewedDraft ?: saveDraft?.let { it().toString() }
        outState.putString("draft", draft)
        outState.putBoolean("preview", previewedDraft != null)
    }

    fun startPage() {
        reset()
        text(getString(R.string.vb_diagnostics_scope), page.section(getString(R.string.vb_diagnostics_recording)))
        button(R.string.vb_diagnostics_start, true) {
            val pairing = intent.getBooleanExtra("pairing", false)
            // The recording holds the pairing flag, the address and a start time from the
            // monotonic clock, so later events can be measured against it.
            val started = VitaBridgeDiagnostics.Recording(pairing, intent.getStringExtra("address"), SystemClock.elapsedRealtime())
            // Publish the recording under the object's lock, then close the screen so the user can
            // reproduce the problem while it records.
            synchronized(VitaBridgeDiagnostics) { VitaBridgeDiagnostics.recording = started }
            Toast.makeText(this, R.string.vb_diagnostics_started, Toast.LENGTH_LONG).show()
            finish()
        }
        button(R.string.vb_diagnostics_describe, false) {
            // Ends any recording for this address and opens an empty form built from the capture.
            edit(VitaBridgeDiagnostics.finish(intent.getStringExtra("address"), intent.getBooleanExtra("pairing", false)), null)
        }
    }

    internal fun edit(capture: VitaBridgeDiagnostics.Capture, previous: JSONObject?) {
        reset()
        val device = page.section(getString(R.string.vb_diagnostics_device))
        val existingCategory = previous?.optString("category")?.let(categories::indexOf)
        // Without a stored category, pairing reports start on the pairing category.
        val selectedCategory = Ref.IntRef().apply {
            // A stored category that is missing or unknown gives -1 and falls through to the
            // default: index 0 (pairing) when launched for pairing, otherwise 1 (connection).
            element = existingCategory?.takeIf { it >= 0 } ?: if (intent.getBooleanExtra("pairing", false)) 0 else 1
        }
        val categoryItems = categoryLabels.map { VitaBridgeDialogs.ChoiceItem(getString(it), null) }
        lateinit var category: TextView
        // The row's label updates in place when the dialog returns a new index, and the shared
        // IntRef is what saveDraft later reads.
        category = page.choiceRow(device, getString(R.string.vb_diagnostics_category), getString(categoryLabels[selectedCategory.element])) {
            VitaBridgeDialogs.showSingleChoice(this, getString(R.string.vb_diagnostics_category), ArrayList(categoryItems), selectedCategory.element) {
                selectedCategory.element = it
                category.text = getString(categoryLabels[it])
            }
        }
        page.addDivider(device)
        // Model prefill order is the previous draft, then the captured model, then the intent
        // extra, then an empty string.
        val model = input(device, R.string.vb_diagnostics_model, previous?.optString("model") ?: capture.model ?: intent.getStringExtra("model").orEmpty(), InputType.TYPE_CLASS_TEXT, 120)

        val problem = page.section(getString(R.string.vb_diagnostics_problem))
        val description = input(problem, R.string.vb_diagnostics_description, previous?.optString("description").orEmpty(), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, 2_000)
        text(getString(R.string.vb_diagnostics_privacy_hint), problem, highlight = true)

        val contact = page.section(topGapDp = 12)
        val email = input(contact, R.string.vb_diagnostics_email, previous?.optString("contact_email").orEmpty(), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254)
        // Reusing the previous report_id keeps the same identifier across edit and preview cycles;
        // only a fresh form gets a new UUID.
        val reportId = previous?.getString("report_id") ?: UUID.randomUUID().toString()
        saveDraft = { VitaBridgeDiagnosticsDraft.serialize(reportId, selectedCategory.element, model.text.toString(), description.text.toString(), capture, email.text.toString(), intent.getStringExtra("firmware").orEmpty()) }
        button(R.string.vb_diagnostics_preview, true) {
            val draft = saveDraft?.invoke() ?: return@button
            // The edit callback rebuilds the form with this draft as previous, so the typed values
            // and the capture carry over.
            preview(draft.toString(), false) { edit(capture, draft) }
        }
    }

    fun preview(draftText: String, failure: Boolean, edit: (() -> Unit)?) {
        reset()
        // Both normal and failure previews are recorded as previewed state.
        previewedDraft = draftText
        val draft = JSONObject(draftText)
        val problem = page.section(getString(R.string.vb_diagnostics_problem))
        // The stored name is mapped back to its label by position, for example "sync" gives index
        // 2 and the sync label.
        val category = draft.getString("category").let(categories::indexOf)
        page.row(problem, getString(categoryLabels[category]), draft.getString("model"))
        page.addDivider(problem)
        text(draft.getString("description"), problem, highlight = false)

        val events = draft.getJSONArray("events")
        val recording = page.section(getString(R.string.vb_diagnostics_recording))
        // Starts hidden. The details row below toggles it, and it holds the metadata and the event
        // list.
        val eventRegion = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        text(getString(
            R.string.vb_diagnostics_preview_metadata,
            draft.getString("firmware"),
            draft.getString("app_version"),
            draft.getString("android_version"),
            draft.optString("contact_email").ifEmpty { "—" },
            draft.getString("report_id")
        ), eventRegion, highlight = false)
        for (index in 0 until events.length()) {
            val event = events.getJSONObject(index)
            page.addDivider(eventRegion)
            // Each event row shows the stage label and the outcome with elapsed_ms, for example a
            // failed pair event with 3200.
            page.row(
                eventRegion,
                getString(stageLabels.getValue(event.getString("stage"))),
                getString(
                    R.string.vb_diagnostics_event_detail,
                    getString(outcomeLabels.getValue(event.getString("outcome"))),
                    event.getLong("elapsed_ms")
                )
            )
        }
        lateinit var details: TextView
        // The plural resource gets the event count twice: once to choose the plural form and once
        // as the number shown.
        details = page.choiceRow(recording, getString(R.string.vb_diagnostics_report_details), getString(R.string.vb_diagnostics_expand), resources.getQuantityString(R.plurals.vb_diagnostics_event_count, events.length(), events.length())) {
            eventRegion.visibility = if (eventRegion.visibility == View.GONE) View.VISIBLE else View.GONE
            details.text = getString(if (eventRegion.visibility == View.VISIBLE) R.string.vb_diagnostics_collapse else R.string.vb_diagnostics_expand)
        }
        recording.addView(eventRegion)

        text(getString(R.string.vb_diagnostics_consent), highlight = true)
        lateinit var primary: AppCompatButton
        // The primary button is disabled at once and stays disabled until the screen is replaced.
        // busy is cleared in finally whether the send succeeds, fails or is cancelled.
        primary = button(if (failure) R.string.vb_diagnostics_retry else R.string.vb_diagnostics_send, true) {
            if (busy) return@button
            busy = true
            primary.isEnabled = false
            lifecycle.coroutineScope.launch {
                try {
                    handleFailure {
                        // The upload runs off the main thread and returns the report id, which the
                        // success screen displays.
                        val reportId = withContext(Dispatchers.IO) { upload.send(draftText) }
                        reset()
                        text(getString(R.string.vb_diagnostics_sent, reportId))
                        button(R.string.ok, true) { finish() }
                    }
                } finally { busy = false }
            }
        }
        edit?.let { button(R.string.vb_diagnostics_edit, false, it) }
        if (failure) {
            button(R.string.delete, false) {
                // Discarding asks for confirmation first, then removes the stored draft and goes
                // back to the start page.
                VitaBridgeDialogs.showConfirm(this, getString(R.string.delete), getString(R.string.vb_diagnostics_discard), getString(R.string.delete), getString(R.string.cancel), onConfirm = {
                    busy = true
                    lifecycle.coroutineScope.launch {
                        try {
                            handleFailure {
                                withContext(Dispatchers.IO) { upload.discard(draft.getString("report_id")) }
                                startPage()
                            }
                        } finally { busy = false }
                    }
                })
            }
        }
    }

    /**
     * Shows a loading line first, then builds the real screen inside a lifecycle-bound coroutine.
     * The edit callback re-finishes the recording and reopens the form with the restored draft.
     */
    fun renderInitial(draftText: String?, failure: Boolean) {
        reset()
        text(getString(R.string.vb_diagnostics_loading))
        lifecycle.coroutineScope.launch {
            if (draftText == null) startPage() else preview(draftText, failure) {
                edit(VitaBridgeDiagnostics.finish(intent.getStringExtra("address"), intent.getBooleanExtra("pairing", false)), JSONObject(draftText))
            }
        }
    }

    /**
     * Cancellation is rethrown so that lifecycle cancellation still stops the coroutine. Any other
     * exception shows a dialog that cannot be dismissed, and its OK button reloads the screen from
     * the current previewedDraft.
     */
    suspend fun handleFailure(block: suspend () -> Unit) {
        try { block() }
        catch (cause: CancellationException) { throw cause }
        catch (cause: Exception) {
            VitaBridgeDialogs.showConfirm(this, getString(R.string.vb_diagnostics_title), getString(R.string.vb_diagnostics_failed), getString(R.string.ok), onConfirm = { renderInitial(previewedDraft, previewedDraft != null) }).apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
            }
        }
    }

    /**
     * Clearing both draft fields here keeps onSaveInstanceState from storing state that belongs to
     * a previous screen. The view is also scrolled back to the top.
     */
    fun reset() {
        previewedDraft = null
        saveDraft = null
        page.pois.removeAllViews()
        (page.pois.parent as? View)?.scrollTo(0, 0)
    }
    fun text(value: String, parent: LinearLayout = page.pois, highlight: Boolean = false) {
        parent.addView(page.label(value, 14f, if (highlight) R.color.vb_ink2 else R.color.vb_ink, false).apply {
            setPadding(16.dp, 12.dp, 16.dp, 12.dp); setLineSpacing(3.dp.toFloat(), 1f)
        })
    }
    fun input(parent: LinearLayout, labelId: Int, value: String, type: Int, maximum: Int): EditText {
        val text = page.label(getString(labelId), 13f, R.color.vb_ink2, true).apply { setPadding(16.dp, 12.dp, 16.dp, 0) }
        val edit = EditText(this).apply {
            id = View.generateViewId(); inputType = type; textSize = 16f; setTextColor(getColor(R.color.vb_ink))
            backgroundTintList = ColorStateList.valueOf(getColor(R.color.vb_teal)); minHeight = 48.dp
            // The length filter caps input at the given maximum. Multi-line fields get at least
            // three lines and text anchored to the top-left.
            filters = arrayOf(InputFilter.LengthFilter(maximum)); if (type and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0) { minLines = 3; gravity = Gravity.TOP or Gravity.START }
            setText(value)
        }
        // labelFor ties the label to the field for accessibility, and generateViewId gives the
        // field the id this needs.
        text.labelFor = edit.id; parent.addView(text); parent.addView(edit, LinearLayout.LayoutParams(-1, -2).apply { setMargins(16.dp, 0, 16.dp, 12.dp) })
        return edit
    }
    /**
     * Buttons are always appended to the root container, 48 tall. Primary buttons get a 16dp top
     * margin and secondary ones 8dp.
     */
    fun button(label: Int, primary: Boolean, action: () -> Unit): AppCompatButton = VitaBridgeButtons.full(this, getString(label), if (primary) VitaBridgeButtons.Tone.PRIMARY else VitaBridgeButtons.Tone.SECONDARY, 48) { action() }.also { page.pois.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = if (primary) 16.dp else 8.dp }) }
    /**
     * Converts an Int to pixels through the activity's dp helper.
     */
    private val Int.dp get() = this@VitaBridgeDiagnosticsActivity.dp(this)
}
