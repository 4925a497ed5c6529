/*
 * Shows every permission that a device's coordinator declares, plus any extra ones the caller
 * passes as needed, grouped by whether they are needed, newly missing, recommended, optional or
 * granted. onCreate reads the device and the needed list from the intent and wires up the list and
 * buttons. refresh rebuilds the grouped items and hands them to the adapter; it runs on every
 * resume and whenever a local broadcast reports a change to the same device. Row taps and the
 * grant-recommended button pass permissions to a PermissionRequestQueue, which onResume resumes
 * after refreshing. Newly gained permissions are broadcast locally, and every exit passes the
 * device to MissingPermissions.save before finishing.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.permissions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.activity.addCallback
import androidx.core.content.IntentCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity
import nodomain.freeyourgadget.gadgetbridge.databinding.ActivityDevicePermissionsBinding
import nodomain.freeyourgadget.gadgetbridge.databinding.FragmentWelcomePermissionRowBinding
import nodomain.freeyourgadget.gadgetbridge.databinding.ItemPermissionSectionBinding
import nodomain.freeyourgadget.gadgetbridge.devices.AbstractDeviceCoordinator
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.util.permissions.DevicePermission
import nodomain.freeyourgadget.gadgetbridge.util.permissions.DevicePermission.Section
import nodomain.freeyourgadget.gadgetbridge.util.permissions.GBPermission
import nodomain.freeyourgadget.gadgetbridge.util.permissions.MissingPermissions
import nodomain.freeyourgadget.gadgetbridge.util.permissions.PermissionRequestQueue
import nodomain.freeyourgadget.vitabridge.R

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DevicePermissionsActivity : AbstractGBActivity() {
    /**
     * The list is flat: a Header starts a group, and each Row carries its permission and the
     * granted flag of the group it was placed in.
     */
    private sealed class Item {
        class Header(val title: String) : Item()
        class Row(val permission: DevicePermission, val granted: Boolean) : Item()
    }

    /**
     * onRequest receives the permission of the tapped row, and the activity's version queues it
     * for requesting.
     */
    private class PermissionsAdapter(val onRequest: (GBPermission) -> Unit) : ListAdapter<Item, RecyclerView.ViewHolder>(DIFF) {
        class HeaderHolder(val binding: ItemPermissionSectionBinding) : RecyclerView.ViewHolder(binding.root)

        class RowHolder(val binding: FragmentWelcomePermissionRowBinding) : RecyclerView.ViewHolder(binding.root)

        /**
         * View type 0 is a header and 1 is a row; onCreateViewHolder treats any type other than 0
         * as a row, so both must keep the same numbering.
         */
        override fun getItemViewType(position: Int): Int {
            val item = getItem(position)
            return when (item) {
                is Item.Header -> 0
                is Item.Row -> 1
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = getItem(position)
            when (item) {
                is Item.Header -> (holder as HeaderHolder).binding.permissionSectionTitle.text = item.title
                is Item.Row -> {
                    val row = item

                    (holder as RowHolder).binding.apply {
                        permissionTitle.setText(row.permission.permission.title)
                        permissionSummary.setText(row.permission.rationale)

                        // Granted rows show the check mark, and their request button stays
                        // invisible but still takes up layout space, and is disabled so it cannot
                        // be tapped.
                        permissionCheck.isVisible = row.granted
                        permissionRequest.apply {
                            isInvisible = row.granted
                            isEnabled = !row.granted
                            // The listener is set again on every bind because holders are recycled
                            // across different permissions.
                            setOnClickListener { _ -> onRequest(row.permission.permission) }
                        }
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0) {
                HeaderHolder(ItemPermissionSectionBinding.inflate(inflater, parent, false))
            } else {
                RowHolder(FragmentWelcomePermissionRowBinding.inflate(inflater, parent, false))
            }
        }

        private companion object {
            val DIFF = object : DiffUtil.ItemCallback<Item>() {
                // Headers match by title and rows by permission, so a permission that changes
                // groups is diffed as the same item moving.
                override fun areItemsTheSame(oldItem: Item, newItem: Item): Boolean = when {
                    oldItem is Item.Header && newItem is Item.Header -> oldItem.title == newItem.title
                    oldItem is Item.Row && newItem is Item.Row -> oldItem.permission.permission == newItem.permission.permission
                    else -> false
                }

                // This always returns false, so every item that survives a diff is rebound on each
                // submitList and picks up a changed granted flag.
                override fun areContentsTheSame(oldItem: Item, newItem: Item): Boolean = false
            }
        }
    }

    private lateinit var binding: ActivityDevicePermissionsBinding

    /**
     * These are the RECOMMENDED permissions not yet granted, recomputed by refresh; the
     * grant-recommended button requests exactly this list.
     */
    private var missingRecommended = emptyList<GBPermission>()
    private var needed = emptyList<GBPermission>()
    private lateinit var device: GBDevice
    private var neededFor: String? = null
    /**
     * This is null until the first refresh, so that first pass only records a baseline and
     * broadcasts nothing.
     */
    private var lastGranted: Set<GBPermission>? = null

    /**
     * The lambda reads requestQueue only when a row is tapped, after the field below has been
     * initialized.
     */
    private val adapter = PermissionsAdapter { permission -> requestQueue.start(this, listOf(permission)) }
    private val requestQueue = PermissionRequestQueue(false)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val device = IntentCompat.getParcelableExtra(intent, "device", GBDevice::class.java)
        // Without a device the activity finishes before binding is inflated or the receiver is
        // registered.
        if (device == null) {
            LOG.error("No device provided")
            finish()
            return
        }
        this.device = device
        neededFor = intent.getStringExtra("needed_for")

        val neededRawList = intent.getStringArrayListExtra("needed") ?: emptyList()
        // Only names that match a GBPermission entry are kept, in enum declaration order; unknown
        // or repeated names add nothing.
        needed = GBPermission.entries.filter { neededRawList.contains(it.name) }

        binding = ActivityDevicePermissionsBinding.inflate(layoutInflater)
        setContentView(binding.getRoot())

        supportActionBar?.setSubtitle(this.device.aliasOrName)

        binding.devicePermissionsList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.devicePermissionsList.adapter = adapter

        binding.devicePermissionsGrantRecommended.setOnClickListener { _ -> requestQueue.start(this@DevicePermissionsActivity, missingRecommended) }
        binding.devicePermissionsDone.setOnClickListener { _ -> close() }

        // Back, Up and Done all go through close, so the missing state is saved on every exit.
        onBackPressedDispatcher.addCallback(this, true) { close() }
        LocalBroadcastManager.getInstance(this).apply {
            registerReceiver(deviceChangedReceiver, IntentFilter(GBDevice.ACTION_DEVICE_CHANGED))
        }
    }

    private fun close() {
        MissingPermissions.save(this, device)
        finish()
    }

    public override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceChangedReceiver)
        super.onDestroy()
    }

    public override fun onResume() {
        super.onResume()
        // The list is refreshed first so it reflects grants made while the activity was paused,
        // and then the queue is resumed.
        refresh()

        requestQueue.resume(this)
    }

    public override fun onSupportNavigateUp(): Boolean {
        close()
        return true
    }

    private fun refresh() {
        // This local list shadows the device field and holds the coordinator's permissions copied
        // into a mutable list. A needed permission that the coordinator does not declare is
        // appended as OPTIONAL with its own rationale, but only if it is available here.
        val device = (device.type.deviceCoordinator as AbstractDeviceCoordinator).getPermissions(device).toMutableList()
        for (permission in needed) {
            if (permission.isAvailable(this) && !device.any { p -> p.permission == permission }) {
                device.add(DevicePermission(permission, Section.OPTIONAL, permission.rationale))
            }
        }

        // Grant state is read fresh from the system on each refresh.
        val granted = device.filter { p -> p.permission.isGranted(this) }

        this.lastGranted?.also { last ->
            val gained = granted.map { p -> p.permission }.toSet().minus(last)
            if (gained.isNotEmpty()) {
                LOG.info("Permissions granted for {}: {}", this.device.address, gained)

                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("nodomain.freeyourgadget.gadgetbridge.action.PERMISSIONS_GRANTED")
                    .putStringArrayListExtra("permissions", gained.map(GBPermission::name).let(::ArrayList))
                )
            }
        }

        lastGranted = granted.map { p -> p.permission }.toSet()

        val notGranted = device.minus(granted.toSet())
        val needed = notGranted.filter { p -> this.needed.contains(p.permission) }
        // Skipped rows are missing, not needed, and absent from the saved set. If getSaved returns
        // null, nothing is skipped and those rows fall into rest.
        val skipped = MissingPermissions.getSaved(this.device)?.let { savedSkipped ->
            notGranted.minus(needed.toSet()).filter { p -> !savedSkipped.contains(p.permission) }
        } ?: emptyList()

        // Every missing permission ends up in exactly one of needed, skipped or rest.
        val rest = notGranted.minus(needed.toSet()).minus(skipped.toSet())

        // This list is built from all missing rows, so it also covers RECOMMENDED entries shown
        // under the needed or skipped groups.
        missingRecommended = notGranted.filter { p -> p.section == Section.RECOMMENDED }.map { p -> p.permission }
        binding.devicePermissionsGrantRecommended.isGone = missingRecommended.isEmpty()

        // Groups appear in this order: needed (only when neededFor was given), skipped,
        // recommended, optional, granted. A group with no rows adds nothing.
        val newValue = buildList<Item> {
            neededFor?.let {
                addGroup(getString(R.string.permissions_section_needed_for, it), needed, false)
            }
            addGroup(getString(R.string.battery_status_new), skipped, false)
            addGroup(getString(R.string.permissions_section_recommended), rest.filter { p -> p.section == Section.RECOMMENDED }, false)
            addGroup(getString(R.string.permissions_section_optional), rest.filter { p -> p.section == Section.OPTIONAL }, false)
            addGroup(getString(R.string.permissions_section_granted), granted, true)
        }

        // keep the scroll position across the list update
        val layoutManager = binding.devicePermissionsList.layoutManager
        val state = layoutManager?.onSaveInstanceState()
        adapter.submitList(newValue) {
            layoutManager?.onRestoreInstanceState(state)
        }
    }

    /**
     * A header is added only when its group has at least one row, so no empty section titles
     * appear.
     */
    private fun MutableList<Item>.addGroup(title: String, what: List<DevicePermission>, granted: Boolean) {
        if (what.isNotEmpty()) {
            add(Item.Header(title))
            what.forEach { p -> add(Item.Row(p, granted)) }
        }
    }

    private val deviceChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val device: GBDevice? = IntentCompat.getParcelableExtra(intent, GBDevice.EXTRA_DEVICE, GBDevice::class.java)
            // Only a change to the device shown here, matched by address, triggers a refresh.
            if (device?.address == this@DevicePermissionsActivity.device.address) {
                refresh()
            }
        }
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(DevicePermissionsActivity::class.java)
    }
}
