/*
 * Builds one horizontal row per GBPermission. The left side is a text column with a title and an
 * explanation. The right side holds a granted pill or a grant button that calls openSettings, and
 * only one of the two is visible, chosen by the permission's state when the row is built. Some
 * permissions get app-specific titles and explanations; all others fall back to the permission's
 * own title and rationale resources. The outer class only hosts PermissionRow.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import nodomain.freeyourgadget.gadgetbridge.util.permissions.GBPermission
import nodomain.freeyourgadget.vitabridge.R

class VitaBridgePermissionViews {
    class PermissionRow(
        context: Context,
        permission: GBPermission,
        openSettings: () -> Unit,
    ) : LinearLayout(context) {
        /**
         * Both the pill and the grant button are added to the row, and the visibility set at the
         * end of init shows exactly one of them.
         */
        val grantedPill =
            VitaBridgeDialogs.grantedPill(context, context.getText(R.string.vb_permissions_granted))
        val requestButton =
            VitaBridgeButtons.rowCapsule(
                context,
                context.getText(R.string.vb_permissions_grant),
                VitaBridgeButtons.Tone.PRIMARY,
                onClick = openSettings,
            )

        init {
            // Bluetooth and the notification listener use app-specific titles; every other
            // permission uses its own title resource.
            val title =
                context.getText(
                    when (permission) {
                        GBPermission.BLUETOOTH -> R.string.vb_ui_s_530ebc15
                        GBPermission.NOTIFICATION_LISTENER -> R.string.vb_ui_s_1ae29aef
                        else -> permission.title
                    }
                )
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = VitaBridgeUi.dp(context, 64)
            setPadding(0, VitaBridgeUi.dp(context, 8), 0, VitaBridgeUi.dp(context, 8))
            val text = VitaBridgeDialogs.column(context)
            text.addView(VitaBridgeDialogs.label(context, title, 15f, R.color.vb_ink, true))
            // Listed permissions get app-specific explanations; the rest fall back to the
            // permission's own rationale resource.
            val rationale =
                context
                    .getText(
                        when (permission) {
                            GBPermission.LOCATION -> R.string.vb_permissions_why_location
                            GBPermission.BACKGROUND_LOCATION ->
                                R.string.vb_permissions_why_background_location
                            GBPermission.ACCESS_NOTIFICATION_POLICY -> R.string.vb_permissions_why_dnd
                            GBPermission.READ_PHONE_STATE -> R.string.vb_permissions_why_calls
                            GBPermission.NOTIFICATION_LISTENER -> R.string.vb_permissions_why_listener
                            GBPermission.READ_CONTACTS -> R.string.vb_permissions_why_contacts
                            GBPermission.ANSWER_CALLS -> R.string.vb_permissions_why_call_control
                            GBPermission.WRITE_EXTERNAL_STORAGE -> R.string.vb_ui_s_5c643b12
                            GBPermission.BLUETOOTH -> R.string.vb_ui_s_c5431ab8
                            GBPermission.ALERT_WINDOW -> R.string.vb_permissions_why_overlay
                            else -> permission.rationale
                        }
                    )
            text.addView(VitaBridgeDialogs.label(context, rationale, 13f, R.color.vb_ink2, false))
            // Zero width with weight 1 lets the text column take all the leftover space, which
            // pushes the pill or button to the end of the row, after a marginEnd gap.
            addView(
                text,
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginEnd = VitaBridgeUi.dp(context, 10)
                },
            )
            // The permission title is filled into the description, so screen readers announce
            // which permission the button grants.
            requestButton.contentDescription = context.getString(R.string.vb_permissions_grant_named, title)
            addView(grantedPill)
            addView(requestButton)
            // Grant state is read only once, while the row is built.
            val granted = permission.isGranted(context)
            grantedPill.visibility = if (granted) View.VISIBLE else View.GONE
            requestButton.visibility = if (granted) View.GONE else View.VISIBLE
        }
    }
}
