/*
 * The views of one row of the notification app list (item_notification_app).
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * Gives one app row's views as fields: the card root, the icon, label, package text, a chip group,
 * a switch and a checkbox. inflate creates the row, and bind resolves its six child views once, so
 * later binding of data needs no lookups.
 */
public final class ItemNotificationAppBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final ImageView notificationAppIcon;

    @NonNull
    public final TextView notificationAppLabel;

    @NonNull
    public final TextView notificationAppPackage;

    @NonNull
    public final ChipGroup notificationAppChips;

    @NonNull
    public final SwitchCompat notificationAppSwitch;

    @NonNull
    public final CheckBox notificationAppCheckbox;

    /**
     * Private; bind is the only caller, and it passes only views it has checked for null.
     */
    private ItemNotificationAppBinding(@NonNull MaterialCardView rootView, @NonNull ImageView notificationAppIcon, @NonNull TextView notificationAppLabel, @NonNull TextView notificationAppPackage, @NonNull ChipGroup notificationAppChips, @NonNull SwitchCompat notificationAppSwitch, @NonNull CheckBox notificationAppCheckbox) {
        this.rootView = rootView;
        this.notificationAppIcon = notificationAppIcon;
        this.notificationAppLabel = notificationAppLabel;
        this.notificationAppPackage = notificationAppPackage;
        this.notificationAppChips = notificationAppChips;
        this.notificationAppSwitch = notificationAppSwitch;
        this.notificationAppCheckbox = notificationAppCheckbox;
    }

    /**
     * From ViewBinding; the card is the view that a parent or list holder receives.
     */
    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    /**
     * Without a parent, the layout parameters declared on the row's root are not applied, and the
     * row is returned unattached.
     */
    @NonNull
    public static ItemNotificationAppBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemNotificationAppBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // A given parent supplies layout parameters without the row being added. The row is added
        // only when attachToParent is true, which a RecyclerView adapter must not request because
        // the list adds rows itself.
        View root = inflater.inflate(R.layout.item_notification_app, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /** Throws NullPointerException naming the first view the layout lacks. */
    @NonNull
    public static ItemNotificationAppBinding bind(@NonNull View rootView) {
        // Each view is searched by id among the root's descendants. A missing one throws at once,
        // with getResourceName giving its full id name for the message.
        ImageView notificationAppIcon = ViewBindings.findChildViewById(rootView, R.id.notification_app_icon);
        if (notificationAppIcon == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_icon)));
        }
        TextView notificationAppLabel = ViewBindings.findChildViewById(rootView, R.id.notification_app_label);
        if (notificationAppLabel == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_label)));
        }
        TextView notificationAppPackage = ViewBindings.findChildViewById(rootView, R.id.notification_app_package);
        if (notificationAppPackage == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_package)));
        }
        ChipGroup notificationAppChips = ViewBindings.findChildViewById(rootView, R.id.notification_app_chips);
        if (notificationAppChips == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_chips)));
        }
        SwitchCompat notificationAppSwitch = ViewBindings.findChildViewById(rootView, R.id.notification_app_switch);
        if (notificationAppSwitch == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_switch)));
        }
        // The checkbox is checked last; only when all six views exist is the binding built.
        CheckBox notificationAppCheckbox = ViewBindings.findChildViewById(rootView, R.id.notification_app_checkbox);
        if (notificationAppCheckbox == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_checkbox)));
        }
        // The cast expects the layout's root to be a MaterialCardView; another root type throws
        // ClassCastException.
        return new ItemNotificationAppBinding((MaterialCardView) rootView, notificationAppIcon, notificationAppLabel, notificationAppPackage, notificationAppChips, notificationAppSwitch, notificationAppCheckbox);
    }
}
