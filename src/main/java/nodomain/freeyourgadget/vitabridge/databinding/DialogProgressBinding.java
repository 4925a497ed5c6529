/*
 * The views of a progress dialog's content (dialog_progress): a spinner and its text.
 */
package nodomain.freeyourgadget.vitabridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import nodomain.freeyourgadget.vitabridge.R;

/**
 * Holds the root as a plain View, so no cast is needed and the layout's root may be any view
 * class.
 */
public final class DialogProgressBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final TextView progressText;

    private DialogProgressBinding(@NonNull View rootView) {
        this.rootView = rootView;
        progressText = rootView.findViewById(R.id.progress_text);
    }

    @NonNull
    public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_progress, parent, false);
        // With attachToParent true, parent must be non-null, as parent.addView would throw
        // otherwise. Inflating with attach false keeps root the layout's own view rather than the
        // parent.
        if (attachToParent) parent.addView(root);
        return new DialogProgressBinding(root);
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }
}
