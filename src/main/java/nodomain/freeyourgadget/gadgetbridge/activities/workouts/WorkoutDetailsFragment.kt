/*
 * A device's stored workout (summary id "workout_id" of device "device" in its arguments): its
 * name, kind, time and totals, and the upload menu that sends it to the online services the user
 * is logged in to and shows where it was uploaded.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import java.text.DateFormat
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.externalservices.ExternalServiceRegistry
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind
import nodomain.freeyourgadget.gadgetbridge.model.ActivitySummaryJsonSummary
import nodomain.freeyourgadget.gadgetbridge.model.workout.Workout
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs
import nodomain.freeyourgadget.vitabridge.R

/**
 * Loads the summary once in onCreate and builds a static page from it. Its upload menu is added to
 * the activity's toolbar only when the summary exists. Uploads and the status dialog run on
 * coroutines, with their work done off the main thread.
 */
class WorkoutDetailsFragment : Fragment(), MenuProvider {
    lateinit var gbDevice: GBDevice
    private var workout: Workout? = null
    /**
     * True when the workout's track has at least one point with a location; the upload menu is
     * built with this value.
     */
    private var hasGpx = false

    /** The outcome of the last upload, once it has finished. */
    var lastOutcome: WorkoutUploader.SyncOutcome? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        gbDevice = BundleCompat.getParcelable(args, "device", GBDevice::class.java)!!
        // If no summary has this id, onCreate returns here and workout stays null. The page then
        // shows the missing text, and no menu is added.
        val summary = GBApplication.acquireDbReadOnly().use { db ->
            db.daoSession.baseActivitySummaryDao.load(args.getLong("workout_id"))
        } ?: return
        workout = Workout(summary, ActivitySummaryJsonSummary(null, summary).summaryData)
        // The track comes from the device's own provider; a null track counts as having no
        // location points.
        hasGpx = gbDevice.deviceCoordinator.getActivityTrackProvider(requireContext(), gbDevice)
            .getActivityTrack(summary)?.allPoints.orEmpty().any { it.location != null }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val page = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
        val summary = workout?.summary
        if (summary == null) {
            page.addView(VitaBridgeDialogs.label(context, getString(R.string.workout_details_missing), 15f, R.color.vb_ink2, false))
            return page
        }
        val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        // A workout without a name is titled by its activity kind's label.
        page.addView(VitaBridgeDialogs.label(context, summary.name ?: getString(ActivityKind.fromCode(summary.activityKind).label), 20f, R.color.vb_ink, true))
        page.addView(VitaBridgeDialogs.label(context, getString(ActivityKind.fromCode(summary.activityKind).label), 14f, R.color.vb_ink2, false))
        // A missing end time leaves the range open after the dash.
        page.addView(VitaBridgeDialogs.label(context, format.format(summary.startTime) + " – " + (summary.endTime?.let(format::format) ?: ""), 14f, R.color.vb_ink2, false))
        page.addView(VitaBridgeDialogs.label(context, getString(R.string.workout_details_device, gbDevice.name), 14f, R.color.vb_ink2, false))
        return page
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Because it is tied to the view lifecycle, the menu goes away with the view and is shown
        // only while the fragment is resumed.
        if (workout != null) requireActivity().addMenuProvider(this, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.workout_details, menu)
    }

    /** Shows the upload targets the user is logged in to; the whole upload menu hides without one. */
    override fun onPrepareMenu(menu: Menu) {
        val upload = menu.findItem(R.id.activity_action_upload) ?: return
        val subMenu = upload.subMenu
        val context = requireContext()
        // workout is not null here, because the provider is added only when the workout was
        // loaded.
        val date = workout!!.summary.startTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
        viewLifecycleOwner.lifecycleScope.launch {
            WorkoutDetailsFragmentUpdateMenuItems(context, date, hasGpx).updateUploadMenu(subMenu, hasGpx, context)
            // Set after the coroutine has updated the sub-menu, so the upload item shows only if
            // the status item came out visible.
            upload.isVisible = subMenu?.findItem(R.id.activity_action_upload_status)?.isVisible == true
        }
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.activity_action_upload_status) {
            showUploadStatus()
            return true
        }
        // Each upload target is matched by its menu item id; other ids are left to the activity.
        val target = WorkoutUploadTargets.ALL.firstOrNull { it.getUploadMenuItemRes() == item.itemId } ?: return false
        uploadTo(target)
        return true
    }

    /** Syncs the workout with [target] off the main thread and tells the user how it went. */
    fun uploadTo(target: EndurainUploadTarget) {
        val current = workout ?: return
        val context = requireContext().applicationContext
        val serviceName = serviceName(target)
        Toast.makeText(context, getString(R.string.workout_upload_started, serviceName), Toast.LENGTH_SHORT).show()
        // Runs in the fragment's own scope, not the view's, so an upload carries on across a
        // recreated view until the fragment is destroyed.
        lifecycleScope.launch {
            @Suppress("UNCHECKED_CAST")
            val body = UploadOutcomeSuspend(this@WorkoutDetailsFragment, context, target, current, null) as suspend CoroutineScope.() -> Any?
            val outcome = withContext(Dispatchers.IO, body) as WorkoutUploader.SyncOutcome
            // Set only after the upload returns, so it keeps the earlier outcome while an upload
            // runs.
            lastOutcome = outcome
            val message = when (outcome) {
                is WorkoutUploader.SyncOutcome.Uploaded -> getString(R.string.workout_upload_done, serviceName)
                is WorkoutUploader.SyncOutcome.Resynced -> getString(R.string.workout_upload_updated, serviceName)
                WorkoutUploader.SyncOutcome.AlreadyInStep -> getString(R.string.workout_upload_in_step, serviceName)
                WorkoutUploader.SyncOutcome.NotApplicable -> getString(R.string.workout_upload_not_applicable)
                is WorkoutUploader.SyncOutcome.Failed -> getString(R.string.workout_upload_failed, serviceName, outcome.reason ?: "")
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }

    /** Lists for each service whether and when the workout was uploaded, or the last error. */
    private fun showUploadStatus() {
        val summaryId = workout?.summary?.id ?: return
        val context = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            // Rows come back keyed by summary id and then by service; a workout that was never
            // uploaded gives an empty map.
            val rows = withContext(Dispatchers.IO) { WorkoutUploadStore.rowsForSummaries(listOf(summaryId))[summaryId].orEmpty() }
            val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            val lines = WorkoutUploadTargets.ALL.joinToString("\n") { target ->
                val row = rows[target.service]
                // No row means the workout was never uploaded there; a recorded error wins over
                // the upload time and remote id.
                val state = when {
                    row == null -> getString(R.string.workout_upload_status_none)
                    row.lastError != null -> getString(R.string.workout_upload_status_error, row.lastError)
                    else -> getString(R.string.workout_upload_status_uploaded, format.format(row.uploadedAt), row.remoteActivityId)
                }
                serviceName(target) + ": " + state
            }
            AlertDialog.Builder(context).setTitle(R.string.workout_upload_status).setMessage(lines).setPositiveButton(android.R.string.ok, null).show()
        }
    }

    /**
     * Falls back to the raw service id when the registry does not know it.
     */
    private fun serviceName(target: EndurainUploadTarget): String =
        ExternalServiceRegistry.byId(target.service)?.let { getString(it.nameRes) } ?: target.service

    companion object {
        /**
         * The argument keys are the ones onCreate reads back.
         */
        fun newInstance(summaryId: Long, device: GBDevice) = WorkoutDetailsFragment().apply {
            arguments = Bundle().apply {
                putLong("workout_id", summaryId)
                putParcelable("device", device)
            }
        }
    }
}
