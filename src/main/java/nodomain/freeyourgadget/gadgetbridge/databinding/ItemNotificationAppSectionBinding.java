/*
 * A section title of the notification app list (item_notification_app_section).
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * Wraps a layout whose root is itself a TextView, so the binding has no child fields and getRoot
 * is the only view it exposes.
 */
public final class ItemNotificationAppSectionBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    private ItemNotificationAppSectionBinding(@NonNull TextView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemNotificationAppSectionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemNotificationAppSectionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Same order as ItemNotificationAppReplacementBinding: the parent only supplies
        // LayoutParams, and the root is added by hand when attachToParent is true, which then
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.item_notification_app_section, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /** Throws NullPointerException naming the first view the layout lacks. */
    @NonNull
    public static ItemNotificationAppSectionBinding bind(@NonNull View rootView) {
        // No child lookups happen; the given view is only cast, so a root that is not a TextView
        // throws ClassCastException here.
        return new ItemNotificationAppSectionBinding((TextView) rootView);
    }
}
