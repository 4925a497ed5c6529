/*
 * The views of the editor of one text replacement (activity_notification_app_replacement).
 */
package nodomain.freeyourgadget.vitabridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * Every view is looked up and null-checked in bind before the constructor runs. So once an
 * instance exists, all ten view fields hold views found under the root.
 */
public final class ActivityNotificationAppReplacementBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextInputLayout notificationAppReplacementPatternLayout;

    @NonNull
    public final TextInputEditText notificationAppReplacementPattern;

    @NonNull
    public final TextInputLayout notificationAppReplacementReplacementLayout;

    @NonNull
    public final TextInputEditText notificationAppReplacementReplacement;

    @NonNull
    public final MaterialButtonToggleGroup notificationAppReplacementTarget;

    /**
     * The field type is SwitchCompat, so the layout must use that class under this id for the
     * assignment in bind to succeed.
     */
    @NonNull
    public final SwitchCompat notificationAppReplacementIgnoreCase;

    @NonNull
    public final SwitchCompat notificationAppReplacementEnabled;

    @NonNull
    public final TextInputEditText notificationAppReplacementSample;

    @NonNull
    public final TextView notificationAppReplacementResult;

    @NonNull
    public final FloatingActionButton fabSave;

    /**
     * Private, so instances come only from bind, which passes views it has already checked; the
     * constructor stores them without further checks.
     */
    private ActivityNotificationAppReplacementBinding(@NonNull FrameLayout rootView, @NonNull TextInputLayout notificationAppReplacementPatternLayout, @NonNull TextInputEditText notificationAppReplacementPattern, @NonNull TextInputLayout notificationAppReplacementReplacementLayout, @NonNull TextInputEditText notificationAppReplacementReplacement, @NonNull MaterialButtonToggleGroup notificationAppReplacementTarget, @NonNull SwitchCompat notificationAppReplacementIgnoreCase, @NonNull SwitchCompat notificationAppReplacementEnabled, @NonNull TextInputEditText notificationAppReplacementSample, @NonNull TextView notificationAppReplacementResult, @NonNull FloatingActionButton fabSave) {
        this.rootView = rootView;
        this.notificationAppReplacementPatternLayout = notificationAppReplacementPatternLayout;
        this.notificationAppReplacementPattern = notificationAppReplacementPattern;
        this.notificationAppReplacementReplacementLayout = notificationAppReplacementReplacementLayout;
        this.notificationAppReplacementReplacement = notificationAppReplacementReplacement;
        this.notificationAppReplacementTarget = notificationAppReplacementTarget;
        this.notificationAppReplacementIgnoreCase = notificationAppReplacementIgnoreCase;
        this.notificationAppReplacementEnabled = notificationAppReplacementEnabled;
        this.notificationAppReplacementSample = notificationAppReplacementSample;
        this.notificationAppReplacementResult = notificationAppReplacementResult;
        this.fabSave = fabSave;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        // Returns the FrameLayout given to the constructor, the same view that was passed to bind.
        return rootView;
    }

    @NonNull
    public static ActivityNotificationAppReplacementBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent, so nothing is attached and the root's layout_ attributes are not
        // applied. The result is bind over a freshly inflated, detached tree.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityNotificationAppReplacementBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with the parent but never attaches through the inflater, so the parent supplies
        // matching layout params. The returned view is the layout's own root, not the parent, and
        // that root is what bind casts to FrameLayout.
        View root = inflater.inflate(R.layout.activity_notification_app_replacement, parent, false);
        // Attaching is done here instead. With attachToParent true, parent must be non-null, since
        // parent.addView would otherwise throw NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        // The root is added to parent before bind runs. If bind then throws for a missing view,
        // the inflated tree stays attached to parent.
        return bind(root);
    }

    /** Throws NullPointerException naming the first view the layout lacks. */
    @NonNull
    public static ActivityNotificationAppReplacementBinding bind(@NonNull View rootView) {
        // findChildViewById searches below rootView but not rootView itself. Each lookup is
        // checked before the next one starts, so the checks run in the order listed and the first
        // missing id stops the rest.
        TextInputLayout notificationAppReplacementPatternLayout = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_pattern_layout);
        if (notificationAppReplacementPatternLayout == null) {
            // getResourceName gives the package:type/entry form, so a layout lacking this view
            // yields a message such as "Missing required view with ID:
            // <package>:id/notification_app_replacement_pattern_layout".
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_pattern_layout)));
        }
        TextInputEditText notificationAppReplacementPattern = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_pattern);
        if (notificationAppReplacementPattern == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_pattern)));
        }
        TextInputLayout notificationAppReplacementReplacementLayout = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_replacement_layout);
        if (notificationAppReplacementReplacementLayout == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_replacement_layout)));
        }
        TextInputEditText notificationAppReplacementReplacement = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_replacement);
        if (notificationAppReplacementReplacement == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_replacement)));
        }
        // The lookup is assigned to the declared type with no explicit cast. If the layout put a
        // different view class under this id, the failure would be a ClassCastException at this
        // assignment, not the NullPointerException below.
        MaterialButtonToggleGroup notificationAppReplacementTarget = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_target);
        if (notificationAppReplacementTarget == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_target)));
        }
        SwitchCompat notificationAppReplacementIgnoreCase = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_ignore_case);
        if (notificationAppReplacementIgnoreCase == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_ignore_case)));
        }
        SwitchCompat notificationAppReplacementEnabled = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_enabled);
        if (notificationAppReplacementEnabled == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_enabled)));
        }
        TextInputEditText notificationAppReplacementSample = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_sample);
        if (notificationAppReplacementSample == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_sample)));
        }
        // If both sample and result are absent, only sample is named, because its check throws
        // before result is looked up.
        TextView notificationAppReplacementResult = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_result);
        if (notificationAppReplacementResult == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_result)));
        }
        FloatingActionButton fabSave = ViewBindings.findChildViewById(rootView, R.id.fab_save);
        if (fabSave == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.fab_save)));
        }
        // rootView is cast without a check, so a root that is not a FrameLayout throws
        // ClassCastException, and only after all ten children were found.
        return new ActivityNotificationAppReplacementBinding((FrameLayout) rootView, notificationAppReplacementPatternLayout, notificationAppReplacementPattern, notificationAppReplacementReplacementLayout, notificationAppReplacementReplacement, notificationAppReplacementTarget, notificationAppReplacementIgnoreCase, notificationAppReplacementEnabled, notificationAppReplacementSample, notificationAppReplacementResult, fabSave);
    }
}
