/*
 * Builds the last welcome page in code and keeps its permission card up to date. onViewCreated
 * assembles a readiness card and three action buttons, and stores the status text and the two
 * permission buttons in permissionViews. refreshPermissionCard counts the missing core permissions
 * and restyles the card. It runs once after the card is built and again on every onResume, and
 * does nothing after onDestroyView clears permissionViews. requestQueue is started by the request
 * button, resumed in onResume with the current activity and cancelled when the view is destroyed.
 * Two buttons end the flow through finishWelcome.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment

import java.io.File

import nodomain.freeyourgadget.gadgetbridge.GBApplication
import nodomain.freeyourgadget.gadgetbridge.activities.DataManagementActivity
import nodomain.freeyourgadget.gadgetbridge.activities.discovery.DiscoveryActivityV2
import nodomain.freeyourgadget.gadgetbridge.util.permissions.GBPermission
import nodomain.freeyourgadget.gadgetbridge.util.permissions.PermissionRequestQueue
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeKeepAliveActivity
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgePermissionCatalog
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.addDivider
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.dp
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgeWelcomeStartFragment : Fragment() {

    /**
     * Set only between onViewCreated and onDestroyView, so the fragment never holds views from a
     * destroyed hierarchy.
     */
    private var permissionViews: PermissionViews? = null
    private val requestQueue = PermissionRequestQueue(true)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = WelcomePage(requireContext(), R.id.vb_welcome_start_scroll)

    override fun onDestroyView() {
        permissionViews = null
        // Stops queued requests once the view is gone. A later onResume hands the queue the
        // activity again.
        requestQueue.cancel()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Picks up permissions granted in system dialogs or settings while the fragment was
        // paused.
        refreshPermissionCard()
        requestQueue.resume(requireActivity())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val page = view as WelcomePage
        page.headline(R.string.vb_welcome_start_title, R.string.vb_welcome_start_lede)

        val context = requireContext()
        val readiness = card(context).apply {
            addView(feature(context, R.drawable.ic_shield, R.string.vb_welcome_readiness, R.string.vb_welcome_readiness_detail))
            val status = TextView(context).apply {
                textSize = 13f
                typeface = Typeface.DEFAULT_BOLD
                setPadding(context.dp(10), context.dp(5), context.dp(10), context.dp(5))
                // A polite live region makes screen readers announce the new status text after
                // each refresh.
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
            addView(status, LinearLayout.LayoutParams(-2, -2).apply { topMargin = context.dp(10) })
            val request = welcomeButton(context, R.string.vb_welcome_permissions_request, WelcomeButtonStyle.PRIMARY) {
                // The list is built at click time, so it matches what refreshPermissionCard
                // counts.
                requestQueue.start(requireActivity(), corePermissions(requireActivity()))
            }
            val checks = welcomeButton(context, R.string.vb_welcome_permissions_checks, WelcomeButtonStyle.QUIET) {
                startActivity(Intent(requireContext(), VitaBridgeKeepAliveActivity::class.java))
            }
            arrayOf(request, checks).forEach { button ->
                addView(button, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(8) })
            }
            permissionViews = PermissionViews(status, request, checks)
            addDivider()
            addView(label(context, R.string.vb_welcome_permissions_privacy_caption, 13, R.color.vb_ink2, false))
            val links = LinearLayout(context).apply {
                // Stack the links under large font scales so they are not squeezed side by side.
                val vertical = resources.configuration.fontScale >= 1.5f
                orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                // The address is the repository base URI, then the last path segment of the
                // documents folder, then "privacy-policy.md". CATEGORY_BROWSABLE limits the
                // handlers to ones that can open links.
                addPermissionLink(this, R.string.vb_permissions_privacy_policy, vertical) {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Constants.URI_VITABRIDGE_REPOSITORY.buildUpon()
                                .appendPath(Uri.fromFile(File(Constants.DOCUMENTS_FOLDER)).lastPathSegment)
                                .appendPath("privacy-policy.md")
                                .build(),
                        ).addCategory(Intent.CATEGORY_BROWSABLE),
                    )
                }
                // In vertical mode each link fills the width. Otherwise both share the row
                // equally.
                addPermissionLink(this, R.string.vb_welcome_permissions_details, vertical, ::openPermissionDetails)
            }
            addView(links)
        }
        page.add(readiness, 20)
        // Runs right after permissionViews is set, so the card is styled before the first
        // onResume.
        refreshPermissionCard()

        page.add(View(requireContext()), 0)
        page.add(welcomeButton(requireContext(), R.string.vb_welcome_add_device, WelcomeButtonStyle.PRIMARY) {
            startActivity(Intent(requireContext(), DiscoveryActivityV2::class.java))
            // Finishing the welcome activity right after starting discovery takes it off the back
            // stack.
            finishWelcome(requireActivity() as WelcomeActivity)
        }, 24)
        page.add(welcomeButton(requireContext(), R.string.vb_welcome_restore, WelcomeButtonStyle.OUTLINE) {
            // Unlike the other two buttons, restore leaves the welcome flow open, so the user
            // comes back to it.
            startActivity(Intent(requireContext(), DataManagementActivity::class.java))
        }, 8)
        page.add(welcomeButton(requireContext(), R.string.vb_welcome_explore, WelcomeButtonStyle.QUIET) {
            finishWelcome(requireActivity() as WelcomeActivity)
        }, 8)
    }

    /** Shows every permission with its state over the pager; back closes it. */
    private fun openPermissionDetails() {
        requireActivity().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, WelcomeFragmentPermissions())
            .addToBackStack(null)
            .commit()
    }

    // A preview of the welcome flow leaves the first-run flag untouched.
    private fun finishWelcome(activity: WelcomeActivity) {
        if (!activity.intent.getBooleanExtra("vitabridge_welcome_preview", false)) {
            // apply() writes the flag in the background, and the activity finishes without waiting
            // for it.
            GBApplication.getPrefs().preferences.edit().putBoolean("first_run", false).apply()
        }
        activity.finish()
    }

    private fun refreshPermissionCard() {
        val views = permissionViews ?: return
        val view = views.status
        val request = views.request
        val checks = views.checks
        val context = view.context
        // Example: if two available core permissions are not granted, missingcount is 2, ready is
        // false, and the status uses the plural form for 2.
        val missingcount = corePermissions(context).count { !it.isGranted(context) }
        val ready = missingcount == 0
        view.text = if (ready) context.getText(R.string.vb_welcome_permissions_ready)
        else resources.getQuantityString(R.plurals.vb_welcome_permissions_pending, missingcount, missingcount)
        // The amber tint marks missing permissions and the leaf tint marks all granted. The 12dp
        // corners give the status its chip shape.
        view.background = GradientDrawable().apply {
            cornerRadius = context.dp(12).toFloat()
            setColor(context.getColor(if (ready) R.color.vb_leaf_tint else R.color.vb_amber_tint))
        }
        view.setTextColor(context.getColor(if (ready) R.color.vb_ink else R.color.vb_amber_ink))
        // Exactly one of the two buttons is visible: request while anything is missing, and checks
        // once everything is granted.
        request.visibility = if (ready) View.GONE else View.VISIBLE
        checks.visibility = if (ready) View.VISIBLE else View.GONE
    }

    private data class PermissionViews(
        val status: TextView,
        val request: AppCompatButton,
        val checks: AppCompatButton,
    )

    private companion object {
        /**
         * Only permissions available on this device reach the catalog, so the pending count never
         * includes ones that cannot be granted here.
         */
        fun corePermissions(context: Context): List<GBPermission> {
            return VitaBridgePermissionCatalog.oneTapCorePermissions(
                GBPermission.entries.filter { it.isAvailable(context) },
            )
        }

        /**
         * fillWidth true gives full-width rows for stacked links. false gives width 0 and weight
         * 1, so side-by-side links split the row evenly.
         */
        fun addPermissionLink(parent: LinearLayout, textRes: Int, fillWidth: Boolean, onClick: () -> Unit) {
            val button = welcomeButton(parent.context, textRes, WelcomeButtonStyle.QUIET, onClick).apply { textSize = 13f }
            parent.addView(
                button,
                if (fillWidth) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, 1f),
            )
        }
    }
}
