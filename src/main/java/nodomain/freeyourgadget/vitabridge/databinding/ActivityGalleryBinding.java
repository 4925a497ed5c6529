/*
 * The views of the gallery screen (activity_gallery): filter chips in a horizontal scroll, the
 * grid, the empty text and the error panel with its text and retry button.
 */
package nodomain.freeyourgadget.vitabridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.chip.ChipGroup;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * Implements ViewBinding, so getRoot is the view a caller attaches, for example with
 * setContentView. Every field is filled once, in the constructor, from that root.
 */
public final class ActivityGalleryBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;
    @NonNull
    public final TextView galleryEmpty;
    @NonNull
    public final View galleryError;
    @NonNull
    public final TextView galleryErrorText;
    @NonNull
    public final ChipGroup galleryFilters;
    @NonNull
    public final HorizontalScrollView galleryFiltersScroll;
    @NonNull
    public final RecyclerView galleryGrid;
    @NonNull
    public final Button galleryRetry;

    /**
     * Each field comes from one findViewById over rootView and all of its descendants, so a view
     * at any depth is reached from the root directly. The lookups run only here, at construction,
     * so callers read fields instead of searching the tree again.
     */
    private ActivityGalleryBinding(@NonNull CoordinatorLayout rootView) {
        this.rootView = rootView;
        galleryEmpty = rootView.findViewById(R.id.gallery_empty);
        galleryError = rootView.findViewById(R.id.gallery_error);
        galleryErrorText = rootView.findViewById(R.id.gallery_error_text);
        galleryFilters = rootView.findViewById(R.id.gallery_filters);
        galleryFiltersScroll = rootView.findViewById(R.id.gallery_filters_scroll);
        galleryGrid = rootView.findViewById(R.id.gallery_grid);
        galleryRetry = rootView.findViewById(R.id.gallery_retry);
    }

    @NonNull
    public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflating with a null parent and no attach returns the layout's own root, which is cast
        // to CoordinatorLayout. Without a parent, the root's layout_ attributes are not applied
        // until it is attached to a container.
        return new ActivityGalleryBinding((CoordinatorLayout) inflater.inflate(R.layout.activity_gallery, null, false));
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }
}
