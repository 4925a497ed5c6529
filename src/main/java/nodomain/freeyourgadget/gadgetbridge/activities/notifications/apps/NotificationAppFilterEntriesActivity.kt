/*
 * Shows and edits the filter entries of one app's notification config. The screen needs the app's
 * package name from the starting intent. While it is started, it lists that app's entries from
 * NotificationAppEditor.configs. It opens NotificationAppFilterEntryDialog to add or edit an
 * entry, passing along the app's current syntax, which the collector keeps up to date.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.notifications.apps

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.launch
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity
import nodomain.freeyourgadget.gadgetbridge.adapter.DeviceInstallAdapter
import nodomain.freeyourgadget.gadgetbridge.adapter.GBDeviceDiffUtil
import nodomain.freeyourgadget.gadgetbridge.databinding.ActivityInternetFirewallBinding
import nodomain.freeyourgadget.gadgetbridge.externalevents.notifications.apps.NotificationAppFilterSyntax
import nodomain.freeyourgadget.vitabridge.R

class NotificationAppFilterEntriesActivity : AbstractGBActivity() {
    lateinit var binding: ActivityInternetFirewallBinding

    lateinit var appPackageName: String
    val adapter = DeviceInstallAdapter(this)
    /**
     * Last syntax read from the app's config; it is sent to the editor dialog so the dialog
     * matches the stored one.
     */
    var syntax = NotificationAppFilterSyntax.WORDS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a package name there is nothing to show, so the activity closes before any view
        // is built.
        appPackageName = intent.getStringExtra("packageName") ?: run {
            finish()
            return
        }
        // Views are looked up by hand and wrapped in the binding; a missing ID fails fast with the
        // resource name in the message, and the root must be a RelativeLayout for the cast to
        // succeed.
        val view = layoutInflater.inflate(R.layout.activity_notification_app_filter_entries, null, false)
        val fab = ViewBindings.findChildViewById<FloatingActionButton>(view, R.id.fab)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.fab)
            )
        val list = ViewBindings.findChildViewById<RecyclerView>(view, R.id.notification_app_filter_entry_list)
            ?: throw NullPointerException(
                "Missing required view with ID: " +
                    view.resources.getResourceName(R.id.notification_app_filter_entry_list)
            )
        val empty = ViewBindings.findChildViewById<TextView>(view, R.id.notification_app_filter_entry_list_empty)
            ?: throw NullPointerException(
                "Missing required view with ID: " +
                    view.resources.getResourceName(R.id.notification_app_filter_entry_list_empty)
            )
        binding = ActivityInternetFirewallBinding(view as RelativeLayout, fab, list, empty)
        setContentView(view)
        supportActionBar?.subtitle = intent.getCharSequenceExtra("title")
        binding.firewallRulesList.layoutManager = LinearLayoutManager(this)
        binding.firewallRulesList.adapter = adapter
        binding.fabAddDomain.setOnClickListener {
            // Index -1, which is not a valid list position, is passed with an empty text, so the
            // dialog opens with no existing entry.
            openEditor(-1, "")
        }

        // repeatOnLifecycle restarts collection each time the screen returns to STARTED, and
        // because the flow loads once per collection, that is when the list is reloaded.
        lifecycle.coroutineScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                NotificationAppEditor.configs.collect { configs ->
                    val app = configs.app(appPackageName) ?: finish().let { return@collect }
                    syntax = app.syntax
                    adapter.setItems(app.entries, DIFF)
                    // INVISIBLE rather than GONE keeps the empty text's space in the layout.
                    binding.firewallRulesListEmpty.visibility =
                        if (app.entries.isEmpty()) View.VISIBLE else View.INVISIBLE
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

    fun openEditor(
        index: Int,
        entry: String
    ) {
        NotificationAppFilterEntryDialog().also {
            it.arguments = Bundle().apply {
                putString("packageName", appPackageName)
                putString("syntax", syntax.name)
                putInt("index", index)
                putString("entry", entry)
            }
        }.show(
            supportFragmentManager,
            "NotificationAppFilterEntryDialog"
        )
    }

    companion object {
        val DIFF = GBDeviceDiffUtil<String>()
    }
}
