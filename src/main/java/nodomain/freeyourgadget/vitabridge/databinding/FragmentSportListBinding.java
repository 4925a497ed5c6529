/*
 * The views of the sport list screen (fragment_sport_list): the list with its empty text, a
 * loading indicator, and an error text with a retry button.
 */
package nodomain.freeyourgadget.vitabridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * sportContent is a FrameLayout of its own, separate from the root FrameLayout. It is found below
 * the root, while the root is the view passed to bind.
 */
public final class FragmentSportListBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout sportContent;

    @NonNull
    public final TextView sportEmpty;

    @NonNull
    public final LinearLayout sportError;

    @NonNull
    public final RecyclerView sportList;

    @NonNull
    public final ProgressBar sportLoading;

    @NonNull
    public final Button sportRetry;

    private FragmentSportListBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout sportContent, @NonNull TextView sportEmpty, @NonNull LinearLayout sportError, @NonNull RecyclerView sportList, @NonNull ProgressBar sportLoading, @NonNull Button sportRetry) {
        this.rootView = rootView;
        this.sportContent = sportContent;
        this.sportEmpty = sportEmpty;
        this.sportError = sportError;
        this.sportList = sportList;
        this.sportLoading = sportLoading;
        this.sportRetry = sportRetry;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentSportListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false to the inflater keeps the returned view the layout's root, the view bind
        // casts to FrameLayout. Attaching happens on the next line and needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_sport_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /** Throws NullPointerException naming the first view the layout lacks. */
    @NonNull
    public static FragmentSportListBinding bind(@NonNull View rootView) {
        // Java evaluates these arguments left to right, so the checks run in this order. A layout
        // lacking both sport_empty and sport_retry is reported for sport_empty. The cast of
        // rootView is evaluated first, so a root that is not a FrameLayout throws
        // ClassCastException before any child is looked up.
        return new FragmentSportListBinding((FrameLayout) rootView,
                find(rootView, R.id.sport_content), find(rootView, R.id.sport_empty),
                find(rootView, R.id.sport_error), find(rootView, R.id.sport_list),
                find(rootView, R.id.sport_loading), find(rootView, R.id.sport_retry));
    }

    /**
     * T is inferred from the constructor parameter each call feeds, so one helper serves all six
     * views. A view of another class under an id fails with ClassCastException at the call site,
     * not inside this method.
     */
    private static <T extends View> T find(View rootView, int id) {
        T view = ViewBindings.findChildViewById(rootView, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }
}
