/*
 * Packs up to six untyped captured values and a classId, then casts them back inside invoke to run
 * one of nine unrelated actions on the single argument it receives. Nothing is checked in advance,
 * so a value whose type does not match its branch throws ClassCastException only when invoke runs.
 * Branches that only update views or start threads return Unit. Branches 1 to 3 return whatever
 * the call they forward to returns. Branches 4 and 5 start a new thread and return at once without
 * waiting for the work.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.DialogInterface
import android.widget.Button
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.camera.core.processing.concurrent.`DualSurfaceProcessorNode$$ExternalSyntheticLambda1`
import androidx.preference.Preference
import androidx.tracing.Trace
import androidx.work.impl.`WorkerWrapperKt$awaitWithin$2$1`
import com.google.crypto.tink.PrimitiveSet
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.util.Arrays
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import nodomain.freeyourgadget.gadgetbridge.activities.automations.AbstractAutoExportSettingsFragment
import nodomain.freeyourgadget.gadgetbridge.activities.charts.PaiChartFragment
import nodomain.freeyourgadget.gadgetbridge.activities.charts.TemperaturePeriodFragment
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.WorkoutUploader
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.WorkoutUploaderCallback
import nodomain.freeyourgadget.gadgetbridge.entities.BaseActivitySummary
import nodomain.freeyourgadget.gadgetbridge.externalservices.endurain.EndurainApiClient
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.service.wifi.WifiSessionTask
import nodomain.freeyourgadget.gadgetbridge.util.GBPrefs
import nodomain.freeyourgadget.gadgetbridge.widgets.impl.TodayWidgetCallback
import okhttp3.internal.cache.CacheStrategy

// Shared callback; classId selects which dialog or screen behaviour runs.
class DialogCallback(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val sixth: Any?,
    private val classId: Byte
) : Function1<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(listener: Any?): Any? {
        // The case must match the classId that the capturing code gave together with its six
        // values, because each branch expects different types in the same slots.
        return when (this.classId.toInt()) {
            0 -> {
                var date = this.first as LocalDate
                var date1 = this.second as LocalDate
                val picker = this.third as NumberPicker
                val picker1 = this.fourth as NumberPicker
                val picker2 = this.fifth as NumberPicker
                val view = this.sixth as TextView
                val values = listener as IntArray
                val i = values[0]
                val i1 = values[1]
                val i2 = values[2]
                // The lower bound must not be after the upper bound, otherwise require throws
                // IllegalArgumentException before any picker is touched.
                require(date.compareTo(date1) <= 0)
                // Each typed part is clamped into its legal range before LocalDate.of, so it
                // cannot throw. For example, year 2023, month 14 and day 31 become 2023-12-31, and
                // 2023, 2, 31 becomes 2023-02-28 because YearMonth gives February 28 days.
                val coerced = i.coerceIn(1, LocalDate.MAX.year)
                val coerced1 = i1.coerceIn(1, 12)
                var date2 = LocalDate.of(
                    coerced, coerced1,
                    i2.coerceIn(1, YearMonth.of(coerced, coerced1).lengthOfMonth())
                )
                // A valid date still outside the bounds is replaced by the nearer bound, so the
                // pickers never show a date before the first bound or after the second.
                if (date2.compareTo(date) < 0) {
                    date2 = date
                    date = date2
                } else if (date2.compareTo(date1) > 0) {
                    date2 = date1
                    date1 = date2
                }
                VitaBridgeDialogs.updateDatePicker(picker, date, date1, picker1, picker2, view, date2)
                Unit
            }
            // Forwards the list argument and the captured preferences and fragment to the export
            // helper, and returns that helper's result unchanged.
            1 -> AbstractAutoExportSettingsFragment.invokeExportLambda(
                this.first as Preference,
                this.second as AbstractAutoExportSettingsFragment,
                this.third as GBPrefs,
                this.fourth as String,
                this.fifth as Preference,
                this.sixth as Preference,
                listener as List<*>
            )
            // Builds a chart trace from the PrimitiveSet's primitives as x values and the Double
            // argument. It pairs the two captured labels with the fragment's total and daily
            // colours, in that order.
            2 -> {
                val fragment = this.first as PaiChartFragment
                Trace.of(
                    (this.second as PrimitiveSet<*>).primitives as LongArray,
                    listener as Double,
                    Arrays.asList(this.third as String, this.fourth as String),
                    Arrays.asList(fragment.PAI_TOTAL_COLOR, fragment.PAI_DAY_COLOR),
                    this.fifth as ArrayList<*>,
                    this.sixth as String
                )
            }
            // Same trace construction as branch 2, except that the x values are a plain LongArray
            // and the colours are the current and average temperature ones.
            3 -> {
                val fragment = this.first as TemperaturePeriodFragment
                Trace.of(
                    this.second as LongArray,
                    listener as Double,
                    Arrays.asList(this.third as String, this.fourth as String),
                    Arrays.asList(fragment.TEMPERATURE_COLOR, fragment.TEMPERATURE_AVG_COLOR),
                    this.fifth as ArrayList<*>,
                    this.sixth as String
                )
            }
            4 -> {
                val name = this.first as String
                val kind = this.second as ActivityKind
                val client = this.third as EndurainApiClient
                val file = this.fourth as File
                val awaitCallback = this.fifth as `WorkerWrapperKt$awaitWithin$2$1`
                val summary = this.sixth as BaseActivitySummary
                WorkoutUploader.LOG.info("Uploading workout '{}' (type {}) to Endurain", name, kind)
                // The callback gets the await object, the client, the kind, the name and the
                // summary, so the upload result can be reported back once the background task
                // finishes.
                val callback = WorkoutUploaderCallback(awaitCallback, client, kind, name, summary)
                // The upload runs on a new thread with mode 8 so this call does not block. Any
                // result arrives only through the callback.
                Thread(WifiSessionTask(client, file, callback, 8.toByte())).start()
                Unit
            }
            5 -> {
                // The latch and the object reference go to the new thread along with the ids,
                // client and file. This branch returns Unit without waiting on either of them.
                Thread(
                    `DualSurfaceProcessorNode$$ExternalSyntheticLambda1`(
                        this.first as Int?, this.second as EndurainApiClient, this.third as Int?,
                        this.fourth as File, this.fifth as Ref.ObjectRef<*>,
                        this.sixth as CountDownLatch, 4.toByte()
                    )
                ).start()
                Unit
            }
            // Handles a tap on option row index listener in a direction dialog, taking the dialog
            // from the dialog Builder.
            6 -> {
                val ref = this.first as Ref.IntRef
                val sequence = this.second as CharSequence?
                val clickListener = this.third as DialogInterface.OnClickListener
                val animationListener: AppCompatDialog =
                    (this.fourth as VitaBridgeDialogs.Builder).dialog
                val ref1 = this.fifth as Ref.ObjectRef<*>
                val ref2 = this.sixth as Ref.ObjectRef<*>
                // The chosen index is stored in the shared IntRef before anything else, so code
                // that reads the ref later sees the latest choice.
                ref.element = listener as Int
                val index = ref.element
                // With no sequence, a tap selects right away: the click listener gets the index
                // and the dialog closes. With a sequence, the tap only marks the row and enables
                // the button.
                if (sequence == null) {
                    clickListener.onClick(animationListener, index)
                    animationListener.dismiss()
                } else {
                    // The row list must be filled in before any tap; otherwise this throws
                    // UninitializedPropertyAccessException.
                    val rows = ref1.element
                        ?: throw UninitializedPropertyAccessException("lateinit property rows has not been initialized")
                    (rows as List<*>).forEachIndexed { i, row ->
                        (row as VitaBridgeDialogs.OptionRow).setChecked(i == ref.element)
                    }
                    val element1 = ref2.element as Button?
                    element1?.setEnabled(true)
                }
                Unit
            }
            7 -> {
                val layout = this.first as LinearLayout
                val list = this.second as List<*>
                val activity = this.third as VitaBridgeFaqActivity
                val lambda = this.fourth as TodayWidgetCallback
                val strategy = this.fifth as CacheStrategy
                val set = this.sixth as LinkedHashSet<*>
                // Passes the String argument, probably the current query, with all captured state
                // to renderFaqs, which rebuilds the FAQ list.
                VitaBridgeFaqActivity.renderFaqs(layout, list, activity, lambda, strategy, set, listener as String)
                Unit
            }
            else -> {
                val list = this.first as List<*>
                val ref = this.second as Ref.ObjectRef<Any?>
                val activity = this.third as VitaBridgeSettingsGroupActivity
                val ref1 = this.fourth as Ref.ObjectRef<*>
                val lambda = this.fifth as (String) -> Unit
                val s = this.sixth as String
                // The Int argument indexes a list of name and text pairs. An index outside the
                // list throws IndexOutOfBoundsException.
                val pair = list[listener as Int] as Pair<*, *>
                val name = pair.first as String
                val text = pair.second as String
                // Choosing the entry that is already selected does nothing, so the preference is
                // not rewritten and the callback does not fire again.
                if (name != ref.element) {
                    val sharedPreferences = activity.prefs
                    val edit = sharedPreferences.edit()
                    edit.putString(s, name)
                    // apply writes the preference in the background. The ref, the label and the
                    // callback are updated straight away without waiting for the write.
                    edit.apply()
                    ref.element = name
                    val element = ref1.element as TextView?
                    element?.setText(text)
                    lambda.invoke(name)
                }
                Unit
            }
        }
    }
}
