/*
 * The views of one row of the sport list (item_sport_row): icon, sport name and workout count.
 */
package nodomain.freeyourgadget.vitabridge.databinding;

import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import nodomain.freeyourgadget.gadgetbridge.activities.workouts.ActivityIconView;

/**
 * Has no inflate or bind. The constructor is public and takes the row's views as given, so the
 * caller must find the three views and pass them in.
 */
public final class ItemSportRowBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView sportRowCount;

    @NonNull
    public final ActivityIconView sportRowIcon;

    @NonNull
    public final TextView sportRowName;

    /**
     * Stores the arguments as they are, with no checks beyond the parameter types, so getRoot
     * returns exactly the rootView passed here.
     */
    public ItemSportRowBinding(@NonNull LinearLayout rootView, @NonNull TextView sportRowCount, @NonNull ActivityIconView sportRowIcon, @NonNull TextView sportRowName) {
        this.rootView = rootView;
        this.sportRowCount = sportRowCount;
        this.sportRowIcon = sportRowIcon;
        this.sportRowName = sportRowName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
