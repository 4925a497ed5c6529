/*
 * The views of an app's list of text replacements (activity_notification_app_replacements).
 */
package nodomain.freeyourgadget.gadgetbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * Holds the root FrameLayout, the list, its empty-state text and the add button. inflate creates
 * the tree and bind resolves the views once, so each field is set a single time.
 */
public final class ActivityNotificationAppReplacementsBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final RecyclerView notificationAppReplacementList;

    @NonNull
    public final TextView notificationAppReplacementListEmpty;

    @NonNull
    public final FloatingActionButton fab;

    /**
     * Private, so instances come only from bind, after every view has been found.
     */
    private ActivityNotificationAppReplacementsBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView notificationAppReplacementList, @NonNull TextView notificationAppReplacementListEmpty, @NonNull FloatingActionButton fab) {
        this.rootView = rootView;
        this.notificationAppReplacementList = notificationAppReplacementList;
        this.notificationAppReplacementListEmpty = notificationAppReplacementListEmpty;
        this.fab = fab;
    }

    /**
     * Comes from ViewBinding, so code holding any binding can get its root, for example to pass to
     * setContentView.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityNotificationAppReplacementsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityNotificationAppReplacementsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating unattached lets a given parent supply layout parameters without adding the
        // view. The view is added right after when asked, so bind sees the same tree either way.
        View root = inflater.inflate(R.layout.activity_notification_app_replacements, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /** Throws NullPointerException naming the first view the layout lacks. */
    @NonNull
    public static ActivityNotificationAppReplacementsBinding bind(@NonNull View rootView) {
        // findChildViewById searches the root's descendants for the id; a null means the layout
        // has no such view.
        RecyclerView notificationAppReplacementList = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_list);
        if (notificationAppReplacementList == null) {
            // getResourceName expands the id into its full name (package:id/name), so the message
            // names the missing view instead of a number.
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_list)));
        }
        TextView notificationAppReplacementListEmpty = ViewBindings.findChildViewById(rootView, R.id.notification_app_replacement_list_empty);
        if (notificationAppReplacementListEmpty == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.notification_app_replacement_list_empty)));
        }
        // The add button is checked last; the binding is built only after all three views are
        // found.
        FloatingActionButton fab = ViewBindings.findChildViewById(rootView, R.id.fab);
        if (fab == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.fab)));
        }
        // The cast expects the layout's root to be a FrameLayout; any other root type throws
        // ClassCastException.
        return new ActivityNotificationAppReplacementsBinding((FrameLayout) rootView, notificationAppReplacementList, notificationAppReplacementListEmpty, fab);
    }
}
