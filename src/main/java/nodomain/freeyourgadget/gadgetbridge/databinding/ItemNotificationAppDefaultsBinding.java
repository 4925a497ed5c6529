/*
 * The views of the defaults card of the notification app list (item_notification_app_defaults).
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * Gives the defaults card's views as fields: the default-action row with its value text, and three
 * LinearLayout rows, each paired with a SwitchCompat field. A row and its switch are separate
 * fields, so each can be reached on its own. inflate creates the card, and bind resolves all eight
 * child views once.
 */
public final class ItemNotificationAppDefaultsBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final LinearLayout notificationAppDefaultAction;

    @NonNull
    public final TextView notificationAppDefaultActionValue;

    @NonNull
    public final LinearLayout notificationAppWhitelistModeRow;

    @NonNull
    public final SwitchCompat notificationAppWhitelistMode;

    @NonNull
    public final LinearLayout notificationAppMediaIgnoresListRow;

    @NonNull
    public final SwitchCompat notificationAppMediaIgnoresList;

    @NonNull
    public final LinearLayout notificationAppCallsIgnoreListRow;

    @NonNull
    public final SwitchCompat notificationAppCallsIgnoreList;

    /**
     * Private; only bind builds one, after all eight child views are found.
     */
    private ItemNotificationAppDefaultsBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout notificationAppDefaultAction, @NonNull TextView notificationAppDefaultActionValue, @NonNull LinearLayout notificationAppWhitelistModeRow, @NonNull SwitchCompat notificationAppWhitelistMode, @NonNull LinearLayout notificationAppMediaIgnoresListRow, @NonNull SwitchCompat notificationAppMediaIgnoresList, @NonNull LinearLayout notificationAppCallsIgnoreListRow, @NonNull SwitchCompat notificationAppCallsIgnoreList) {
        this.rootView = rootView;
        this.notificationAppDefaultAction = notificationAppDefaultAction;
        this.notificationAppDefaultActionValue = notificationAppDefaultActionValue;
        this.notificationAppWhitelistModeRow = notificationAppWhitelistModeRow;
        this.notificationAppWhitelistMode = notificationAppWhitelistMode;
        this.notificationAppMediaIgnoresListRow = notificationAppMediaIgnoresListRow;
        this.notificationAppMediaIgnoresList = notificationAppMediaIgnoresList;
        this.notificationAppCallsIgnoreListRow = notificationAppCallsIgnoreListRow;
        this.notificationAppCallsIgnoreList = notificationAppCallsIgnoreList;
    }

    /**
     * From ViewBinding; the FrameLayout root is what a parent or holder receives.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the layout parameters declared on the card's root are not applied, and the
     * view is returned unattached.
     */
    @NonNull
    public static ItemNotificationAppDefaultsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemNotificationAppDefaultsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with the parent but unattached keeps its layout parameters. The view is added
        // only when attachToParent is true.
        View root = inflater.inflate(R.layout.item_notification_app_defaults, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /** Throws NullPointerException naming the first view the layout lacks. */
    @NonNull
    public static ItemNotificationAppDefaultsBinding bind(@NonNull View rootView) {
        // findChildViewById searches all of the root's descendants, so a row and its switch can
        // sit at any depth. A null ends bind at once.
        LinearLayout notificationAppDefaultAction = ViewBindings.findChildViewById(rootView, R.id.notification_app_default_action);
        if (notificationAppDefaultAction == null) {
            // getResourceName expands the id into package:id/name for the message, so the error
            // names the missing view instead of a number.
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_default_action)));
        }
        TextView notificationAppDefaultActionValue = ViewBindings.findChildViewById(rootView, R.id.notification_app_default_action_value);
        if (notificationAppDefaultActionValue == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_default_action_value)));
        }
        // Each row is looked up before its switch. Because the search covers every descendant, the
        // switch can be found whether or not it sits inside its row.
        LinearLayout notificationAppWhitelistModeRow = ViewBindings.findChildViewById(rootView, R.id.notification_app_whitelist_mode_row);
        if (notificationAppWhitelistModeRow == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_whitelist_mode_row)));
        }
        SwitchCompat notificationAppWhitelistMode = ViewBindings.findChildViewById(rootView, R.id.notification_app_whitelist_mode);
        if (notificationAppWhitelistMode == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_whitelist_mode)));
        }
        LinearLayout notificationAppMediaIgnoresListRow = ViewBindings.findChildViewById(rootView, R.id.notification_app_media_ignores_list_row);
        if (notificationAppMediaIgnoresListRow == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_media_ignores_list_row)));
        }
        SwitchCompat notificationAppMediaIgnoresList = ViewBindings.findChildViewById(rootView, R.id.notification_app_media_ignores_list);
        if (notificationAppMediaIgnoresList == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_media_ignores_list)));
        }
        // The calls row and its switch are checked last. Any missing view stops bind before the
        // binding exists, so no half-filled binding is returned.
        LinearLayout notificationAppCallsIgnoreListRow = ViewBindings.findChildViewById(rootView, R.id.notification_app_calls_ignore_list_row);
        if (notificationAppCallsIgnoreListRow == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_calls_ignore_list_row)));
        }
        SwitchCompat notificationAppCallsIgnoreList = ViewBindings.findChildViewById(rootView, R.id.notification_app_calls_ignore_list);
        if (notificationAppCallsIgnoreList == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_calls_ignore_list)));
        }
        // The cast expects the layout root to be a FrameLayout; another root type throws
        // ClassCastException.
        return new ItemNotificationAppDefaultsBinding((FrameLayout) rootView, notificationAppDefaultAction, notificationAppDefaultActionValue, notificationAppWhitelistModeRow, notificationAppWhitelistMode, notificationAppMediaIgnoresListRow, notificationAppMediaIgnoresList, notificationAppCallsIgnoreListRow, notificationAppCallsIgnoreList);
    }
}
