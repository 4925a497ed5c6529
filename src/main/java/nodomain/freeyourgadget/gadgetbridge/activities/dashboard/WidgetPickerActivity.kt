/*
 * Lists every registered widget so the user can pick one, optionally along with a variant, and
 * returns the choice to the caller. onCreate gives each widget a support group and a device count,
 * sorts the entries, and keeps the full list in allEntries. It also keeps three parallel lists
 * that the adapter reads by position. The search field passes a normalised query to filterChips,
 * which rebuilds the parallel lists from allEntries. In the adapter, tapping a row toggles its
 * variant previews, with at most one row expanded at a time. Tapping a preview calls select, which
 * sets RESULT_OK with the widget type id and variant id extras and finishes the activity.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.dashboard

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.Collator
import java.util.Collections
import java.util.Locale
import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.applyPaperOrBlackBackground
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.applySystemTopPadding
import nodomain.freeyourgadget.gadgetbridge.widgets.DashboardDefaults
import nodomain.freeyourgadget.gadgetbridge.widgets.GBWidget
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetRegistry
import nodomain.freeyourgadget.gadgetbridge.widgets.WidgetVariant
import nodomain.freeyourgadget.gadgetbridge.widgets.launcher.LauncherWidgetStore
import nodomain.freeyourgadget.gadgetbridge.widgets.launcher.LauncherWidgetWorker

class WidgetPickerActivity : AbstractGBActivity() {

    /** Section a widget is listed under; entries are sorted by it. */
    internal enum class SupportGroup : Comparable<SupportGroup> {
        /** Supported by a device shown on the dashboard. */
        DASHBOARD,
        /** Among the default widgets of the new device. */
        NEW,
        /** Supported by another known device. */
        OTHER_DEVICES,
        /** Not supported by any device. */
        NONE,
    }

    /**
     * Parsed from the "widget_new_device" extra; when present, that device's default widgets form
     * the NEW group.
     */
    private var newDevice: GBDevice? = null
    private var forLauncher = false
    /**
     * Adapter position of the one row whose previews are open, or -1 when none is open.
     */
    private var expanded = -1

    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * widgets, deviceCounts and groups are parallel lists indexed by adapter position. They must
     * always have the same length and order, so they are only ever replaced together.
     */
    private lateinit var widgets: ArrayList<GBWidget>
    private lateinit var deviceCounts: ArrayList<Int>
    private lateinit var groups: ArrayList<SupportGroup>
    private lateinit var adapter: WidgetAdapter
    /**
     * The unfiltered, sorted entries; every filter starts from this list, so clearing the search
     * restores all widgets.
     */
    private lateinit var allEntries: List<Triple<GBWidget, Int, SupportGroup>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(nodomain.freeyourgadget.vitabridge.R.layout.activity_widget_picker)

        forLauncher = intent.getBooleanExtra("widget_launcher", false) ||
            intent.action == AppWidgetManager.ACTION_APPWIDGET_CONFIGURE

        val newDevStr = intent.getStringExtra("widget_new_device")
        newDevice = newDevStr?.let { GBApplication.deviceFromString(it) }
        // Empty when there is no new device, so in that case no widget can land in NEW.
        val newIds = newDevice?.let { dev -> DashboardDefaults.newWidgets(dev).mapTo(HashSet()) { it.id } }
            ?: emptySet()

        val collator = Collator.getInstance()
        val dashboardDevices = WidgetRegistry.dashboardDevices()
        val devices = Collections.unmodifiableList(GBApplication.app().deviceManagerInstance.deviceList)
        // Each widget becomes (widget, count, group). Entries sort first by the enum's declaration
        // order (DASHBOARD, NEW, OTHER_DEVICES, NONE) and then by display name using the default
        // locale's Collator.
        val entries = WidgetRegistry.all().map { w ->
            val dashboard = dashboardDevices.count { w.isSupportedBy(it) }
            // This counts across all known devices, which can include the dashboard devices
            // counted just above.
            val other = devices.count { w.isSupportedBy(it) }
            when {
                // Membership in NEW is checked first, and its count comes from all devices. For
                // example, a default widget supported by 2 dashboard devices out of 3 known ones
                // gets (w, 3, NEW), not DASHBOARD.
                w.id in newIds -> Triple(w, other, SupportGroup.NEW)
                dashboard > 0 -> Triple(w, dashboard, SupportGroup.DASHBOARD)
                other > 0 -> Triple(w, other, SupportGroup.OTHER_DEVICES)
                else -> Triple(w, 0, SupportGroup.NONE)
            }
        }.sortedWith(compareBy<Triple<GBWidget, Int, SupportGroup>> { it.third }
            .thenComparator { a, b ->
                collator.compare(
                    a.first.displayName(this@WidgetPickerActivity),
                    b.first.displayName(this@WidgetPickerActivity),
                )
            })
        allEntries = entries
        widgets = ArrayList(entries.map { it.first })
        deviceCounts = ArrayList(entries.map { it.second })
        groups = ArrayList(entries.map { it.third })

        recyclerView = findViewById(nodomain.freeyourgadget.vitabridge.R.id.widget_picker_list)
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        adapter = WidgetAdapter(this)
        // Change animations are turned off right after, so notifyItemChanged calls from toggling
        // previews re-bind rows without an animated change.
        recyclerView.adapter = adapter
        (recyclerView.itemAnimator as? DefaultItemAnimator)
            ?.supportsChangeAnimations = false

        // VitaBridge picker header: back arrow, title and inline search field.
        supportActionBar?.hide()
        val header = findViewById<View?>(nodomain.freeyourgadget.vitabridge.R.id.vb_picker_header)
        // The header views are optional; a layout without the header gets no search, back button
        // or title wiring.
        if (header != null) {
            window.decorView.applyPaperOrBlackBackground()
            header.applySystemTopPadding()
            findViewById<View?>(nodomain.freeyourgadget.vitabridge.R.id.vb_picker_back)
                ?.setOnClickListener { finish() }
            findViewById<TextView?>(nodomain.freeyourgadget.vitabridge.R.id.vb_picker_title)
                ?.text = getString(nodomain.freeyourgadget.vitabridge.R.string.widgets_add_widget)
            val search = findViewById<EditText?>(nodomain.freeyourgadget.vitabridge.R.id.vb_picker_search)
            val clear = findViewById<View?>(nodomain.freeyourgadget.vitabridge.R.id.vb_picker_search_clear)
            clear?.setOnClickListener { search?.setText("") }
            search?.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The clear button is visible only while the field holds text.
                    clear?.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                }
                override fun afterTextChanged(s: Editable?) {
                    // Every edit re-filters with the trimmed, Locale.ROOT-lowercased text;
                    // filterChips lowercases the widget text the same way.
                    filterChips(s?.toString().orEmpty().trim().lowercase(Locale.ROOT))
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * A null variant puts a null "widget_variant_id" extra, which means no particular variant was
     * chosen.
     */
    fun select(widget: GBWidget, variant: WidgetVariant?) {
        val intent = Intent().apply {
            putExtra("widget_type_id", widget.id)
            putExtra("widget_variant_id", variant?.id)
        }
        // A home-screen widget being set up shows the picked widget from now on.
        if (forLauncher) {
            val appWidgetId = this.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            LauncherWidgetStore.put(appWidgetId, widget.id, variant?.id)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            LauncherWidgetWorker.update(this, intArrayOf(appWidgetId))
        }
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Filters the picker by case-insensitive name/description substring,
     * ignoring diacritics. An empty query shows every widget again.
     */
    private fun filterChips(query: String) {
        // NFKD splits accented letters into a base letter plus combining marks (\p{Mn}), which are
        // then removed. For example, "café" becomes "cafe", so it matches either spelling.
        val normalized = java.text.Normalizer.normalize(query, java.text.Normalizer.Form.NFKD)
            .replace("\\p{Mn}+".toRegex(), "")
        fun matches(widget: GBWidget): Boolean {
            // An empty query, including one made only of spaces before trimming, matches every
            // widget.
            if (normalized.isEmpty()) return true
            // Name and description are joined with a space; a null description adds nothing.
            val hay = java.text.Normalizer.normalize(
                "${widget.displayName(this)} ${widget.displayDescription(this).orEmpty()}",
                java.text.Normalizer.Form.NFKD,
            ).replace("\\p{Mn}+".toRegex(), "").lowercase(Locale.ROOT)
            return hay.contains(normalized)
        }
        val filtered = allEntries.filter { matches(it.first) }
        widgets = ArrayList(filtered.map { it.first })
        deviceCounts = ArrayList(filtered.map { it.second })
        groups = ArrayList(filtered.map { it.third })
        // Positions change once the list is filtered, so any open row is collapsed.
        expanded = -1
        // The whole list is replaced, so no per-item change notification would be accurate.
        adapter.notifyDataSetChanged()
    }

    class WidgetAdapter(private val activity: WidgetPickerActivity) :
        RecyclerView.Adapter<WidgetAdapter.ViewHolder>() {

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val section: TextView = view.findViewById(nodomain.freeyourgadget.vitabridge.R.id.widget_picker_section)
            val header: View = view.findViewById(nodomain.freeyourgadget.vitabridge.R.id.widget_picker_header)
            val icon: ImageView = view.findViewById(nodomain.freeyourgadget.vitabridge.R.id.widget_picker_icon)
            val name: TextView = view.findViewById(nodomain.freeyourgadget.vitabridge.R.id.widget_picker_name)
            val variants: TextView = view.findViewById(nodomain.freeyourgadget.vitabridge.R.id.widget_picker_variants)
            val previews: WidgetGridLayout = view.findViewById(nodomain.freeyourgadget.vitabridge.R.id.widget_picker_previews)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(
                LayoutInflater.from(activity)
                    .inflate(nodomain.freeyourgadget.vitabridge.R.layout.widget_picker_item, parent, false),
            )

        /**
         * This reads the current filtered list, so after filterChips the count follows the new
         * widgets list.
         */
        override fun getItemCount(): Int = activity.widgets.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val widget = activity.widgets[position]
            holder.icon.setImageDrawable(
                AppCompatResources.getDrawable(activity, widget.icon),
            )
            holder.name.text = widget.displayName(activity)
            // The variants text line is always hidden in this adapter.
            holder.variants.visibility = View.GONE

            // Section header shows on a group's first entry.
            val group = activity.groups[position]
            // getOrNull(-1) is null, so row 0 always gets a header. For example, groups
            // [DASHBOARD, DASHBOARD, NONE] show headers at rows 0 and 2 only.
            val prevGroup = activity.groups.getOrNull(position - 1)
            if (group != prevGroup) {
                holder.section.visibility = View.VISIBLE
                holder.section.text = activity.getString(
                    when (group) {
                        SupportGroup.DASHBOARD ->
                            nodomain.freeyourgadget.vitabridge.R.string.vb_picker_section_dashboard
                        SupportGroup.NEW ->
                            nodomain.freeyourgadget.vitabridge.R.string.vb_picker_section_recommended
                        SupportGroup.OTHER_DEVICES ->
                            nodomain.freeyourgadget.vitabridge.R.string.vb_picker_section_available
                        SupportGroup.NONE ->
                            nodomain.freeyourgadget.vitabridge.R.string.vb_picker_section_unsupported
                    },
                )
            } else {
                holder.section.visibility = View.GONE
            }

            // Dim widgets by support level.
            holder.itemView.alpha = when (group) {
                // Rows are dimmed more the less their widget is supported; the alpha is reset on
                // every bind because holders are recycled.
                SupportGroup.DASHBOARD, SupportGroup.NEW -> 1f
                SupportGroup.OTHER_DEVICES -> 0.85f
                SupportGroup.NONE -> 0.6f
            }

            // Tapping a row toggles its variant previews.
            holder.header.setOnClickListener {
                // The position is read at click time rather than captured at bind, because
                // filtering or toggling may have moved the row. NO_POSITION means the row has no
                // valid position yet.
                val pos = holder.bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                val previous = activity.expanded
                // Tapping the open row closes it. Tapping another row opens that one and re-binds
                // the previous one collapsed. For example, with expanded=2, tapping row 5 sets
                // expanded=5 and notifies rows 2 and 5.
                activity.expanded = if (previous == pos) -1 else pos
                if (previous >= 0) notifyItemChanged(previous)
                if (activity.expanded >= 0) notifyItemChanged(activity.expanded)
            }

            if (activity.expanded == position) {
                holder.previews.visibility = View.VISIBLE
                // Previews are shown with nothing preselected and no automatic entry; the callback
                // maps the tapped id back to a WidgetVariant and returns the choice through
                // select.
                showVariantPreviews(
                    holder.previews,
                    widget,
                    null,
                    null,
                    false,
                    { id -> activity.select(widget, id?.let { widget.variant(it) }) },
                )
            } else {
                holder.previews.visibility = View.GONE
            }
        }
    }
}
