/*
 * Shows the list of text replacement rules for one app's notifications and lets the user add,
 * edit, delete and drag-reorder them. The package name comes from the launching intent and keys
 * every read and every editor launch. Each emission of NotificationAppEditor.configs while the
 * activity is started re-reads the list and submits it to ReplacementAdapter. Row taps and the
 * button open NotificationAppReplacementActivity with an index, or -1 for a new rule. Deletes go
 * back through NotificationAppEditor, whose next emission refreshes the list.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.launch

import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity
import nodomain.freeyourgadget.gadgetbridge.activities.ControlCenterv2TouchListener
import nodomain.freeyourgadget.gadgetbridge.adapter.GBDeviceDiffUtil
import nodomain.freeyourgadget.gadgetbridge.databinding.ActivityNotificationAppReplacementsBinding
import nodomain.freeyourgadget.gadgetbridge.databinding.ItemNotificationAppReplacementBinding
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppReplacement
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeDialogs
import nodomain.freeyourgadget.vitabridge.R

class NotificationAppReplacementsActivity : AbstractGBActivity() {
    /**
     * Set first thing in onCreate and then used as the key for getReplacements and as the extra
     * handed to the editor.
     */
    lateinit var appPackageName: String
    lateinit var binding: ActivityNotificationAppReplacementsBinding

    // State of an ongoing drag reorder, maintained by the drag callback
    var dragged: ArrayList<NotificationAppReplacement>? = null
    var dragging = false

    /**
     * Built with the activity itself so rows can call openEditor and reach currentList;
     * touchHelper is attached later in onCreate.
     */
    val adapter = ReplacementAdapter(this)

    companion object {
        @JvmField
        val DIFF = GBDeviceDiffUtil<NotificationAppReplacement>(7)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a packageName extra the activity finishes and returns before binding is
        // inflated, so nothing past this point runs.
        appPackageName = intent.getStringExtra("packageName") ?: run {
            finish()
            return
        }

        binding = ActivityNotificationAppReplacementsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        supportActionBar?.subtitle = intent.getCharSequenceExtra("title")

        // The same helper is handed to the adapter so a drag handle can start drags, and it is
        // attached to the list only after the adapter is set.
        val itemTouchCallback = ReplacementDragCallback(this)
        val itemTouchHelper = ItemTouchHelper(itemTouchCallback)
        adapter.touchHelper = itemTouchHelper

        binding.notificationAppReplacementList.layoutManager = LinearLayoutManager(this)
        binding.notificationAppReplacementList.adapter = adapter
        itemTouchHelper.attachToRecyclerView(binding.notificationAppReplacementList)

        // Index -1 asks the editor for a new rule, while openEditor passes the position of an
        // existing row.
        binding.fab.setOnClickListener {
            startActivity(
                Intent(this, NotificationAppReplacementActivity::class.java)
                    .putExtra("packageName", appPackageName)
                    .putExtra("title", supportActionBar?.subtitle)
                    .putExtra("index", -1)
            )
        }

        // Collection stops when the activity stops and restarts on start, so returning from the
        // editor re-reads the list. The emitted value is ignored and the list for this package is
        // fetched fresh each time.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                NotificationAppEditor.configs.collect { _ ->
                    showReplacements(NotificationAppEditor.getReplacements(appPackageName))
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The index is an adapter position, which matches the editor's list index because
     * showReplacements submits that list unchanged.
     */
    fun openEditor(index: Int) {
        startActivity(
            Intent(this, NotificationAppReplacementActivity::class.java)
                .putExtra("packageName", appPackageName)
                .putExtra("title", supportActionBar?.subtitle)
                .putExtra("index", index)
        )
    }

    /**
     * submitList diffs in the background, but the empty view is toggled at once from the list
     * passed in.
     */
    fun showReplacements(replacements: List<NotificationAppReplacement>) {
        adapter.submitList(replacements)
        binding.notificationAppReplacementListEmpty.visibility = if (replacements.isEmpty()) View.VISIBLE else View.GONE
    }

    @Suppress("UNCHECKED_CAST")
    class ReplacementAdapter(
        private val activity: NotificationAppReplacementsActivity
    ) : ListAdapter<NotificationAppReplacement, androidx.recyclerview.widget.RecyclerView.ViewHolder>(
        DIFF as DiffUtil.ItemCallback<NotificationAppReplacement>
    ) {
        /**
         * Null until onCreate sets it, and while it is null touching a drag handle starts nothing.
         */
        var touchHelper: ItemTouchHelper? = null

        class ViewHolder(val binding: ItemNotificationAppReplacementBinding) :
            androidx.recyclerview.widget.RecyclerView.ViewHolder(binding.root)

        /**
         * Listeners are set again on every bind and read bindingAdapterPosition when clicked, so a
         * row moved by a diff or drag acts on its current position.
         */
        override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
            val h = holder as ViewHolder
            val replacement = getItem(position)
            val context = h.itemView.context

            h.binding.notificationAppReplacementPattern.text = replacement.pattern
            /**
             * An empty replacement string means the match is removed, so a fixed label is shown in
             * place of the text.
             */
            h.binding.notificationAppReplacementReplacement.text =
                if (replacement.replacement.isEmpty())
                    context.getString(R.string.notification_apps_remove_regular_expression_match)
                else
                    context.getString(R.string.notification_apps_replace_text_with, replacement.replacement)
            /**
             * Parts are joined with " · ", for example the target label, then the ignore-case
             * label, then the disabled label when all three apply.
             */
            h.binding.notificationAppReplacementDetails.text = buildList {
                add(context.getString(replacement.target.label))
                if (replacement.ignoreCase) add(context.getString(R.string.notification_apps_ignore_case))
                if (!replacement.enabled) add(context.getString(R.string.pref_button_action_disabled))
            }.joinToString(" · ")

            h.binding.root.setOnClickListener {
                val pos = h.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) activity.openEditor(pos)
            }
            h.binding.notificationAppReplacementDelete.setOnClickListener {
                val pos = h.bindingAdapterPosition
                // getOrNull returns null for NO_POSITION (-1) or a stale position, so the click
                // does nothing.
                val r = activity.adapter.currentList.getOrNull(pos) ?: return@setOnClickListener
                VitaBridgeDialogs.showConfirm(
                    context = activity,
                    title = activity.getText(R.string.delete),
                    message = r.pattern,
                    confirmText = activity.getText(R.string.delete),
                    cancelText = activity.getText(R.string.cancel),
                    onConfirm = { NotificationAppEditor.deleteReplacement(activity, pos) }
                )
            }
            // Dragging starts on ACTION_DOWN without a long press.
            h.binding.notificationAppReplacementDragHandle.setOnTouchListener(ControlCenterv2TouchListener(this, h, 3))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder =
            ViewHolder(
                ItemNotificationAppReplacementBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            )
    }

    /**
     * Moves the rules while a row is dragged (on a copy in dragged) and stores the new order when
     * the row is dropped.
     */
    class ReplacementDragCallback(private val activity: NotificationAppReplacementsActivity) :
        ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        override fun isLongPressDragEnabled(): Boolean = false

        // True while a submitted order is still being diffed and adapter positions are not yet current
        private var pending = false

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val from = viewHolder.bindingAdapterPosition
            val to = target.bindingAdapterPosition
            if (pending || from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) return false
            val order = activity.dragged ?: ArrayList(activity.adapter.currentList).also { activity.dragged = it }
            order.add(to, order.removeAt(from))
            activity.dragging = true
            pending = true
            activity.adapter.submitList(ArrayList(order)) { pending = false }
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // A newer submitList drops the earlier commit callback, so the next drag must not wait for it
            pending = false
            val order = activity.dragged ?: return
            activity.dragged = null
            activity.dragging = false
            NotificationAppEditor.update(activity.appPackageName, {}) { copy(replacements = order.toList()) }
        }
    }
}
