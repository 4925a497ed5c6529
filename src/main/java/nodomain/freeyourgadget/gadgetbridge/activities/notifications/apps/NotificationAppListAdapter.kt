/*
 * Shows the notification-app settings screen as one RecyclerView list of four row kinds: a
 * defaults card, an "all apps" row, section headers and per-app rows. ListAdapter diffs each new
 * list with DIFF, and app rows whose contents changed get an AppChangePayload so only their chips
 * or controls are rebound. Rows never change settings themselves: every click or switch change is
 * passed to a constructor callback, and the caller is expected to submit a new list. App icons
 * load on the IO dispatcher inside the given lifecycle scope and are kept in an LRU cache shared
 * by all rows.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps

import android.graphics.drawable.Drawable
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.ChipGroup

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nodomain.freeyourgadget.gadgetbridge.databinding.ItemNotificationAppBinding
import nodomain.freeyourgadget.gadgetbridge.databinding.ItemNotificationAppDefaultsBinding
import nodomain.freeyourgadget.gadgetbridge.databinding.ItemNotificationAppSectionBinding
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationDefaultAction
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeUi.isContrastingSurfaces
import nodomain.freeyourgadget.vitabridge.R

class NotificationAppListAdapter(
    private val scope: LifecycleCoroutineScope,
    private val onDefaultActionClick: (NotificationDefaultAction) -> Unit,
    private val onWhitelistModeChange: (Boolean) -> Unit,
    private val onMediaIgnoresListChange: (Boolean) -> Unit,
    private val onCallsIgnoreListChange: (Boolean) -> Unit,
    private val onAppClick: (String) -> Unit,
    private val onAppLongClick: (String) -> Unit,
    private val onAppSwitchChange: (String, Boolean) -> Unit,
    private val onAppSelectionToggle: (String) -> Unit,
) : ListAdapter<NotificationAppListItem, RecyclerView.ViewHolder>(DIFF) {
    /**
     * Holds at most 200 loaded app icons keyed by package name, counted per entry. When a 201st is
     * put, the least recently used one is dropped. Only successful lookups are stored, so a
     * package whose icon failed to load is tried again on its next bind.
     */
    private val icons = LruCache<String, Drawable>(200)

    /**
     * These numbers are what onCreateViewHolder switches on, and the holder casts in
     * onBindViewHolder rely on the same mapping.
     */
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is NotificationAppListItem.Defaults -> 0
        is NotificationAppListItem.AllApps -> 1
        is NotificationAppListItem.Section -> 2
        is NotificationAppListItem.App -> 3
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            0 -> DefaultsViewHolder(ItemNotificationAppDefaultsBinding.inflate(inflater, parent, false))
            // Types 1 (AllApps) and 3 (App) both reach the else branch, so both kinds of row share
            // AppViewHolder and one layout.
            2 -> SectionViewHolder(ItemNotificationAppSectionBinding.inflate(inflater, parent, false))
            else -> AppViewHolder(ItemNotificationAppBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is NotificationAppListItem.Defaults -> (holder as DefaultsViewHolder).bind(item)
            is NotificationAppListItem.AllApps -> (holder as AppViewHolder).bind(item)
            is NotificationAppListItem.Section -> (holder as SectionViewHolder).binding.root.setText(item.title)
            is NotificationAppListItem.App -> (holder as AppViewHolder).bind(item)
        }
    }

    /**
     * Cancelling the job stops a late icon load from drawing onto a holder that now shows another
     * app. Removing the switch listener stops the old package's callback from firing while the
     * view sits in the pool.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? AppViewHolder)?.let {
            it.iconJob?.cancel()
            it.iconJob = null
            it.binding.notificationAppSwitch.setOnCheckedChangeListener(null)
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        val appChangePayloads = payloads.filterIsInstance<AppChangePayload>()
        // A partial bind happens only when every payload is an AppChangePayload and the holder is
        // an app row. An empty payload list or any other payload falls back to super, which runs
        // the full onBindViewHolder.
        if (appChangePayloads.isEmpty() || appChangePayloads.size != payloads.size || holder !is AppViewHolder) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            (getItem(position) as? NotificationAppListItem.App)
                ?: return super.onBindViewHolder(holder, position, payloads)
            val payload = appChangePayloads
            // Several queued payloads are merged with any(). For example, one payload with only
            // chipsChanged and a later one with only toggleChanged rebinds both parts, and the
            // icon and label stay untouched.
            if (payload.any { it.toggleChanged }) holder.bindControls(getItem(position) as NotificationAppListItem.App)
            if (payload.any { it.chipsChanged }) {
                holder.binding.notificationAppChips.bindChips(
                    notificationAppChips(
                        holder.binding.root.context,
                        (getItem(position) as NotificationAppListItem.App).config
                    )
                )
            }
        }
    }

    /**
     * Its three switch rows are clicked as whole rows. Each click reports the opposite of the
     * switch's current state, and the switch only changes when bind runs again with a new Defaults
     * item.
     */
    inner class DefaultsViewHolder(val binding: ItemNotificationAppDefaultsBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // Expose each row's switch state to accessibility services
            ViewCompat.setAccessibilityDelegate(
                binding.notificationAppWhitelistModeRow,
                switchRowDelegate(binding.notificationAppWhitelistMode)
            )
            ViewCompat.setAccessibilityDelegate(
                binding.notificationAppMediaIgnoresListRow,
                switchRowDelegate(binding.notificationAppMediaIgnoresList)
            )
            ViewCompat.setAccessibilityDelegate(
                binding.notificationAppCallsIgnoreListRow,
                switchRowDelegate(binding.notificationAppCallsIgnoreList)
            )
            val cv = binding.root.context
            if (isContrastingSurfaces(cv)) {
                // Adds a 1dp outline when isContrastingSurfaces holds. At density 2.75 that is
                // 2.75 px, which rounds to 3.
                binding.root.findViewById<MaterialCardView>(R.id.vb_notif_defaults_card).strokeWidth =
                    (1f * cv.resources.displayMetrics.density).roundToInt()
            }
        }
        fun bind(item: NotificationAppListItem.Defaults) {
            binding.notificationAppDefaultActionValue.setText(item.defaultAction.label)
            binding.notificationAppDefaultAction.setOnClickListener { onDefaultActionClick(item.defaultAction) }
            // The whitelist-mode switch has no flag of its own. It shows as on exactly when the
            // default action is DO_NOT_SEND.
            binding.notificationAppWhitelistMode.isChecked = item.defaultAction == NotificationDefaultAction.DO_NOT_SEND
            binding.notificationAppWhitelistModeRow.setOnClickListener {
                onWhitelistModeChange(!binding.notificationAppWhitelistMode.isChecked)
            }
            binding.notificationAppMediaIgnoresList.isChecked = item.mediaIgnoresList
            binding.notificationAppMediaIgnoresListRow.setOnClickListener {
                onMediaIgnoresListChange(!binding.notificationAppMediaIgnoresList.isChecked)
            }
            binding.notificationAppCallsIgnoreList.isChecked = item.callsIgnoreList
            binding.notificationAppCallsIgnoreListRow.setOnClickListener {
                onCallsIgnoreListChange(!binding.notificationAppCallsIgnoreList.isChecked)
            }
        }
    }

    inner class AppViewHolder(val binding: ItemNotificationAppBinding) : RecyclerView.ViewHolder(binding.root) {
        var iconJob: Job? = null

        /**
         * Cancels any icon load left over from an App item this holder showed before, so it cannot
         * replace the fixed icon. The row has no switch, checkbox or long click, and a tap toggles
         * selection under ALL_APPS_PACKAGE.
         */
        fun bind(item: NotificationAppListItem.AllApps) {
            binding.root.apply {
                iconJob?.cancel()
                iconJob = null
                binding.notificationAppIcon.setImageResource(R.drawable.ic_action_manage_apps)
                binding.notificationAppLabel.setText(R.string.notification_apps_all_apps)
                binding.notificationAppPackage.setText(R.string.notification_apps_all_apps_summary)
                binding.notificationAppPackage.isVisible = true
                binding.notificationAppChips.bindChips(notificationAppChips(context, item.config))
                binding.notificationAppSwitch.setOnCheckedChangeListener(null)
                binding.notificationAppSwitch.isVisible = false
                binding.notificationAppCheckbox.isVisible = false
                applySelectedBorder(false)
                setOnLongClickListener(null)
                setOnClickListener { onAppSelectionToggle(ALL_APPS_PACKAGE) }
            }
        }

        fun bind(item: NotificationAppListItem.App) = binding.root.apply {
            val installed = item.installed
            iconJob?.cancel()
            iconJob = null

            val context = this.context
            // A cached icon is shown at once. Otherwise the default activity icon stands in until
            // the load finishes, and apps that are not installed keep it because no load is
            // started.
            val cachedIcon = icons[item.packageName]
            binding.notificationAppIcon.setImageDrawable(cachedIcon ?: context.packageManager.defaultActivityIcon)
            if (cachedIcon == null && installed) {
                iconJob = scope.launch {
                    val icon = withContext(Dispatchers.IO) {
                        // getApplicationIcon throws when the package is not found. runCatching
                        // turns that into null, and the row then shows the default icon.
                        runCatching { context.packageManager.getApplicationIcon(item.packageName) }.getOrNull()
                    }
                    if (icon != null) icons.put(item.packageName, icon)
                    binding.notificationAppIcon.setImageDrawable(icon ?: context.packageManager.defaultActivityIcon)
                }
            }

            binding.notificationAppLabel.setText(item.label)
            // The "not installed" text is always set, but the line is visible only for apps that
            // are not installed.
            binding.notificationAppPackage.isVisible = !installed
            binding.notificationAppPackage.setText(R.string.vb_notif_not_installed)
            binding.notificationAppChips.bindChips(notificationAppChips(binding.root.context, item.config))
            bindControls(item)
        }

        /**
         * Also used by the payload path for toggle-only changes, so it must set the switch,
         * checkbox, border and listeners without depending on the rest of bind.
         */
        fun bindControls(item: NotificationAppListItem.App) = with(binding) {
            // The listener is removed before isChecked is set. Otherwise setting the state in code
            // would fire onAppSwitchChange for a change the user never made.
            notificationAppSwitch.setOnCheckedChangeListener(null)
            val isChecked = item.effectiveEnabled
            val isSelected = item.selected
            notificationAppSwitch.isChecked = isChecked
            notificationAppSwitch.contentDescription = item.label
            notificationAppSwitch.isVisible = !item.selectionMode
            notificationAppCheckbox.isVisible = item.selectionMode
            notificationAppCheckbox.isChecked = isSelected
            applySelectedBorder(item.selectionMode && isSelected)
            // In selection mode a tap toggles selection and long press is turned off. In normal
            // mode a tap opens the app and long press is consumed by returning true.
            if (!item.selectionMode) {
                notificationAppSwitch.setOnCheckedChangeListener { _, checked ->
                    onAppSwitchChange(item.packageName, checked)
                }
                root.setOnClickListener { onAppClick(item.packageName) }
                root.setOnLongClickListener { onAppLongClick(item.packageName); true }
            } else {
                root.setOnClickListener { onAppSelectionToggle(item.packageName) }
                root.setOnLongClickListener(null)
            }

        }

        /**
         * The stroke is 2dp when selected, 1dp on contrasting surfaces and 0 otherwise. At density
         * 3 that gives 6, 3 or 0 px. The color is vb_teal when selected and vb_hair otherwise.
         */
        private fun applySelectedBorder(selected:Boolean) = binding.root.run {
            val density = resources.displayMetrics.density
            isSelected = selected
            strokeWidth = (if (selected) 2f * density else if (isContrastingSurfaces(context)) 1f * density else 0f).roundToInt()
            strokeColor = context.getColor(if (selected) R.color.vb_teal else R.color.vb_hair)
        }
    }

    /**
     * Its root is bound directly with setText of the section title.
     */
    class SectionViewHolder(val binding: ItemNotificationAppSectionBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * chipsChanged means the config differs. toggleChanged means effectiveEnabled, selected or
     * selectionMode differs.
     */
    data class AppChangePayload(
        val chipsChanged: Boolean,
        val toggleChanged: Boolean
    )

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<NotificationAppListItem>() {
            // App rows match by package name and sections by title. Every other kind matches by
            // class alone, so Defaults and AllApps are each treated as one fixed row.
            override fun areItemsTheSame(oldItem: NotificationAppListItem, newItem: NotificationAppListItem): Boolean =
                when {
                    oldItem is NotificationAppListItem.App && newItem is NotificationAppListItem.App ->
                        oldItem.packageName == newItem.packageName
                    oldItem is NotificationAppListItem.Section && newItem is NotificationAppListItem.Section ->
                        oldItem.title == newItem.title
                    else -> oldItem::class == newItem::class
                }

            override fun areContentsTheSame(oldItem: NotificationAppListItem, newItem: NotificationAppListItem): Boolean =
                oldItem == newItem

            override fun getChangePayload(oldItem: NotificationAppListItem, newItem: NotificationAppListItem): Any? {
                // Non-app pairs get no payload, so a change to them always triggers a full rebind.
                if (oldItem !is NotificationAppListItem.App || newItem !is NotificationAppListItem.App) return null
                // A label or installed-state change needs the full bind, so it gets no payload.
                if (oldItem.label != newItem.label || oldItem.installed != newItem.installed) return null
                return AppChangePayload(
                    oldItem.config != newItem.config,
                    oldItem.effectiveEnabled != newItem.effectiveEnabled ||
                        oldItem.selected != newItem.selected ||
                        oldItem.selectionMode != newItem.selectionMode
                )
            }
        }

        /**
         * The row reports itself as a checkable Switch whose checked state is read from the toggle
         * each time node info is built, so a screen reader announces the row's current on or off
         * state.
         */
        private fun switchRowDelegate(toggle: SwitchCompat) = object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = Switch::class.java.name
                info.isCheckable = true
                info.isChecked = toggle.isChecked
            }
        }

        /**
         * Existing chip views are reused by index, extra ones are removed from the end, and
         * missing ones are inflated. For example, three chips and one label leave the first chip
         * holding that label. An empty list hides the group.
         */
        private fun ChipGroup.bindChips(labels: ArrayList<String>) {
            isVisible = labels.isNotEmpty()
            while (childCount > labels.size) removeViewAt(childCount - 1)
            labels.forEachIndexed { index, label ->
                val chip = getChildAt(index) as? TextView
                    ?: LayoutInflater.from(context).inflate(R.layout.item_notification_app_chip, this, false).also(::addView) as TextView
                chip.text = label
            }
        }
    }
}
