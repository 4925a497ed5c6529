/*
 * Builds a permissions page that lists every permission available on this device, grouped into
 * cards, and shows for each one either a granted pill or a request button. The constructor filters
 * the permission list once, builds the header and content through the page scaffold, fills the
 * rows map while laying out the cards, and then calls refresh. The Request-all button and each
 * row's button all feed one shared PermissionRequestQueue. refresh reads grant state only at the
 * moment it is called, so the pills, summary and Request-all button change only when refresh runs
 * again.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import nodomain.freeyourgadget.gadgetbridge.util.permissions.GBPermission
import nodomain.freeyourgadget.gadgetbridge.util.permissions.PermissionRequestQueue
import nodomain.freeyourgadget.vitabridge.R

/**
 * The Manage-Permissions page as an embeddable view.
 *
 * Layout: inset header with a granted summary pill, content scroll with the
 * Request-all button and one card per permission group.
 *
 * Owns its own [PermissionRequestQueue], started against the host activity.
 */
class VitaBridgePermissionsView(val activity: FragmentActivity) : LinearLayout(activity) {

    val queue = PermissionRequestQueue(true)
    /**
     * This list is filtered once, at construction. Permissions not available on this device get no
     * row and are left out of both summary counts.
     */
    private val permissions: List<GBPermission> = GBPermission.entries.filter { it.isAvailable(activity) }

    // One row per permission; each has a status pill and a request button
    // whose visibility is swapped on refresh.
    private val rows = LinkedHashMap<GBPermission, VitaBridgePermissionViews.PermissionRow>()

    // Header pill summarizing how many of the available permissions are granted.
    private val grantedSummary: TextView = VitaBridgeDialogs.grantedPill(activity, "")

    /**
     * Passes the whole filtered list to the shared queue, whatever each permission's current grant
     * state.
     */
    private val requestAll: AppCompatButton = VitaBridgeButtons.full(
        activity, activity.getText(R.string.vb_permissions_request_all),
        VitaBridgeButtons.Tone.PRIMARY,
    ) { queue.start(activity, permissions) }

    init {
        orientation = VERTICAL
        clipChildren = false
        clipToPadding = false

        val header = VitaBridgePageScaffold.buildHeader(
            activity, activity.getText(R.string.vb_permissions_manage_all),
            null, null,
        ) { activity.finish() }
        header.header.addView(grantedSummary, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val content = VitaBridgePageScaffold.newContent(activity, 10)

        content.addView(requestAll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(12)
        })

        content.addView(VitaBridgeDialogs.hairline(activity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // One card per permission group.
        for (group in PermissionGroup.entries) {
            val col = VitaBridgeDialogs.column(activity).apply {
                setPadding(dp(16), dp(14), dp(16), dp(6))
                addView(VitaBridgeDialogs.heading(activity, activity.getText(group.title)))
            }
            // Each permission lands in the one group that groupOf returns for it. A group with no
            // permissions still gets a card, holding a placeholder line instead.
            val groupPerms = permissions.filter { VitaBridgePermissionCatalog.groupOf(it) == group }
            if (groupPerms.isEmpty()) {
                col.addView(TextView(activity).apply {
                    text = activity.getText(R.string.vb_permissions_none)
                    textSize = 13f
                    setTextColor(context.getColor(R.color.vb_ink2))
                    setPadding(0, dp(8), 0, dp(8))
                })
            } else {
                for (perm in groupPerms) {
                    val row = VitaBridgePermissionViews.PermissionRow(activity, perm) {
                        // Per-row "Request" button: kick off just this perm.
                        queue.start(activity, listOf(perm))
                    }
                    // refresh looks rows up with getValue, which throws for any available
                    // permission that never got a row here.
                    rows[perm] = row
                    col.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                }
            }
            content.addView(VitaBridgeDialogs.card(activity, col))
        }

        val ui = VitaBridgePageScaffold.assemble(activity, header, deferInsetsToCaller = false, content = content)
        // The scroll view gets a fixed id so the framework can save and restore its scroll
        // position when the view is recreated.
        ui.scrollView.id = R.id.permissions_list
        // When the host already shows an action bar, hide the in-page header
        // to avoid a duplicate title and back button.
        val actionBar = (activity as? AppCompatActivity)?.supportActionBar
        if (actionBar?.isShowing == true) ui.header.visibility = GONE
        addView(ui.root, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // Sets the initial pills, buttons and summary before the first draw. It has to run after
        // the loop above, because refresh needs every row already in the map.
        refresh()
    }

    private fun dp(value: Int): Int = activity.dp(value)

    /** Recompute pill / button visibility, the summary and Request-all from the current grant state. */
    fun refresh() {
        val ctx = activity
        var granted = 0
        for (perm in permissions) {
            val isGranted = perm.isGranted(ctx)
            val r = rows.getValue(perm)
            r.grantedPill.isVisible = isGranted
            r.requestButton.isVisible = !isGranted
            if (isGranted) granted++
        }
        // For example, with 5 available permissions of which 3 are granted, the format string
        // receives 3 and 5.
        grantedSummary.text = ctx.getString(
            R.string.vb_permissions_granted_summary,
            granted,
            permissions.size,
        )
        // The button is disabled once every available permission is granted. With no available
        // permissions at all, 0 < 0 is false, so it starts disabled.
        requestAll.isEnabled = granted < permissions.size
        // Lowering the alpha to 0.55 dims the disabled button so its state is visible.
        requestAll.alpha = if (requestAll.isEnabled) 1.0f else 0.55f
    }
}
