/*
 * The notification app list: a search field, the list filter, the bar of the selection mode and
 * the rows of NotificationAppListAdapter, all fed by NotificationAppListViewModel. A tap opens an
 * app's settings (the All apps row opens the defaults for all apps), a long press starts the
 * selection mode, in which taps select and the bar allows or blocks the selected apps.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationDefaultAction
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeUi
import nodomain.freeyourgadget.vitabridge.R

class NotificationAppListFragment : Fragment() {
    /**
     * The view model is scoped to this fragment, so the query, filter and selection survive
     * configuration changes while the fragment lives.
     */
    private val viewModel: NotificationAppListViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val pad = VitaBridgeUi.dp(ctx, 16)
        val search = EditText(ctx).apply {
            setHint(R.string.vb_notif_search)
            isSingleLine = true
            // Each text change sets the query, and the view model rebuilds the rows from it.
            doAfterTextChanged { viewModel.setQuery(it?.toString().orEmpty()) }
        }
        // Single selection with a required choice keeps exactly one chip checked. The listener
        // reacts only to checked = true, so unchecking the previous chip sends nothing.
        val filters = ChipGroup(ctx).apply { isSingleSelection = true; isSelectionRequired = true }
        for ((filter, title) in listOf(
            NotificationAppListFilter.ALL to R.string.vb_notif_filter_all_apps,
            NotificationAppListFilter.ALLOWED to R.string.vb_notif_filter_allowed,
            NotificationAppListFilter.BLOCKED to R.string.vb_notif_filter_blocked,
            NotificationAppListFilter.CUSTOMIZED to R.string.vb_notif_filter_customized,
        )) {
            filters.addView(Chip(ctx).apply {
                setText(title)
                isCheckable = true
                // isChecked is set before the listener is attached, so checking ALL at start does
                // not call setFilter.
                isChecked = filter == NotificationAppListFilter.ALL
                setOnCheckedChangeListener { _, checked -> if (checked) viewModel.setFilter(filter) }
            })
        }
        val selectionBar = LinearLayout(ctx).apply {
            isVisible = false
            addView(Button(ctx).apply { setText(R.string.vb_notif_allow_selected); setOnClickListener { viewModel.setSelectedEnabled(true) } })
            addView(Button(ctx).apply { setText(R.string.vb_notif_block_selected); setOnClickListener { viewModel.setSelectedEnabled(false) } })
            addView(Button(ctx).apply { setText(R.string.cancel); setOnClickListener { viewModel.endSelection() } })
        }
        val adapter = NotificationAppListAdapter(
            scope = viewLifecycleOwner.lifecycleScope,
            onDefaultActionClick = { current ->
                viewModel.setDefaultAction(NotificationDefaultAction.entries[(current.ordinal + 1) % NotificationDefaultAction.entries.size])
            },
            onWhitelistModeChange = { on ->
                viewModel.setDefaultAction(if (on) NotificationDefaultAction.DO_NOT_SEND else NotificationDefaultAction.SEND)
            },
            onMediaIgnoresListChange = viewModel::setMediaIgnoresList,
            onCallsIgnoreListChange = viewModel::setCallsIgnoreList,
            onAppClick = ::openSettings,
            onAppLongClick = viewModel::startSelection,
            onAppSwitchChange = viewModel::setAppEnabled,
            onAppSelectionToggle = { pkg ->
                if (viewModel.uiState.value.selectionMode) viewModel.toggleSelection(pkg) else openSettings(pkg)
            },
        )
        val list = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            this.adapter = adapter
        }
        // Collection runs only while the view is at least STARTED, restarts when it returns, and
        // is tied to the view lifecycle. The two child launches let both flows be collected at
        // once, since each collect never returns.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.uiState.collect { state ->
                        @Suppress("UNCHECKED_CAST")
                        (state.items as List<NotificationAppListItem>?)?.let { adapter.submitList(it) }
                        selectionBar.isVisible = state.selectionMode
                    }
                }
                // A switch change that wasn't stored: the row shows the stored state again.
                launch {
                    viewModel.rollbackPackage.collect { pkg ->
                        val row = adapter.currentList.indexOfFirst { it is NotificationAppListItem.App && it.packageName == pkg }
                        // Rebinding the row makes it read its item again, so its switch shows the
                        // state in the current list. A package that isn't in the current list, for
                        // example one that is filtered out, is skipped.
                        if (row >= 0) adapter.notifyItemChanged(row)
                    }
                }
            }
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ctx.getColor(R.color.vb_canvas))
            addView(search, LinearLayout.LayoutParams(-1, -2).apply { marginStart = pad; marginEnd = pad })
            addView(filters, LinearLayout.LayoutParams(-1, -2).apply { marginStart = pad; marginEnd = pad })
            addView(selectionBar, LinearLayout.LayoutParams(-1, -2).apply { marginStart = pad; marginEnd = pad })
            // The rows above use -1/-2 (MATCH_PARENT/WRAP_CONTENT). A height of 0 with weight 1
            // gives the list whatever height those rows leave.
            addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
        }
    }

    private fun openSettings(packageName: String) {
        // The settings screen receives the package through the "packageName" extra.
        startActivity(Intent(requireContext(), NotificationAppSettingsActivity::class.java).putExtra("packageName", packageName))
    }
}
