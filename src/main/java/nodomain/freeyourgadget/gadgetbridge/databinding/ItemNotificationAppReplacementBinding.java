/*
 * The views of one text replacement row (item_notification_app_replacement).
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * Holds the root LinearLayout of one inflated row and five of its child views, all found once by
 * bind; the fields are final, so other views need a fresh inflate and bind.
 */
public final class ItemNotificationAppReplacementBinding implements ViewBinding {
    /**
     * Kept private and typed as LinearLayout so getRoot can return it without a cast; it is the
     * same view object that was passed to bind.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView notificationAppReplacementDragHandle;

    @NonNull
    public final TextView notificationAppReplacementPattern;

    @NonNull
    public final TextView notificationAppReplacementReplacement;

    @NonNull
    public final TextView notificationAppReplacementDetails;

    @NonNull
    public final ImageButton notificationAppReplacementDelete;

    /**
     * Private, so instances come only from bind, directly or through inflate, after every child
     * view has been found and checked for null.
     */
    private ItemNotificationAppReplacementBinding(@NonNull LinearLayout rootView, @NonNull ImageView notificationAppReplacementDragHandle, @NonNull TextView notificationAppReplacementPattern, @NonNull TextView notificationAppReplacementReplacement, @NonNull TextView notificationAppReplacementDetails, @NonNull ImageButton notificationAppReplacementDelete) {
        this.rootView = rootView;
        this.notificationAppReplacementDragHandle = notificationAppReplacementDragHandle;
        this.notificationAppReplacementPattern = notificationAppReplacementPattern;
        this.notificationAppReplacementReplacement = notificationAppReplacementReplacement;
        this.notificationAppReplacementDetails = notificationAppReplacementDetails;
        this.notificationAppReplacementDelete = notificationAppReplacementDelete;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemNotificationAppReplacementBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater has no ViewGroup to build LayoutParams for the root, so the
        // root's layout_width and layout_height attributes stay unapplied until a container
        // supplies them.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemNotificationAppReplacementBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the root gets LayoutParams of that parent's type;
        // attachToParent is false here and the root is added by hand below, so the view handed to
        // bind is always the row root and never the parent.
        View root = inflater.inflate(R.layout.item_notification_app_replacement, parent, false);
        if (attachToParent) {
            // parent must not be null when attachToParent is true, or this call throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    /** Throws NullPointerException naming the first view the layout lacks. */
    @NonNull
    public static ItemNotificationAppReplacementBinding bind(@NonNull View rootView) {
        // findChildViewById searches the root's descendants by id; the lookups run in field order,
        // so if both the drag handle and the pattern are missing, the message names the drag
        // handle.
        ImageView notificationAppReplacementDragHandle = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_drag_handle);
        if (notificationAppReplacementDragHandle == null) {
            // getResourceName turns the numeric id into its package:type/name form for the
            // message.
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_drag_handle)));
        }
        TextView notificationAppReplacementPattern = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_pattern);
        if (notificationAppReplacementPattern == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_pattern)));
        }
        TextView notificationAppReplacementReplacement = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_replacement);
        if (notificationAppReplacementReplacement == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_replacement)));
        }
        TextView notificationAppReplacementDetails = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_details);
        if (notificationAppReplacementDetails == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_details)));
        }
        ImageButton notificationAppReplacementDelete = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_delete);
        if (notificationAppReplacementDelete == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_delete)));
        }
        // The root is cast to LinearLayout, so a layout with a root of another type throws
        // ClassCastException, but only after all five child lookups have succeeded.
        return new ItemNotificationAppReplacementBinding((LinearLayout) rootView, notificationAppReplacementDragHandle, notificationAppReplacementPattern, notificationAppReplacementReplacement, notificationAppReplacementDetails, notificationAppReplacementDelete);
    }
}
