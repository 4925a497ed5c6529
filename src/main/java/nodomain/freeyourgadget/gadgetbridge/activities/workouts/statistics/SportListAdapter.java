/*
 * Shows a list of SportCount items, one row each with an activity icon, the sport name and a
 * pluralized workout count. onCreateViewHolder inflates item_sport_row, checks that its three
 * child views exist and wraps them in an ItemSportRowBinding held by the view holder.
 * onBindViewHolder fills those views from the item at the position and attaches a
 * SportRowClickListener built from this adapter and that sport. Item comparison for list updates
 * comes from the shared DIFF instance passed to the ListAdapter constructor.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import nodomain.freeyourgadget.gadgetbridge.activities.workouts.ActivityIconView;
import nodomain.freeyourgadget.gadgetbridge.adapter.GBDeviceDiffUtil;
import nodomain.freeyourgadget.gadgetbridge.model.ActivityKind;
import nodomain.freeyourgadget.vitabridge.R;
import nodomain.freeyourgadget.vitabridge.databinding.ItemSportRowBinding;

/**
 * RecyclerView adapter for the sport list screen. One row per sport, showing its icon,
 * name and number of workouts.
 */
public final class SportListAdapter extends ListAdapter<SportCount, RecyclerView.ViewHolder> {

    /**
     * Callback supplied by whoever creates the adapter; it is set once and never reassigned.
     */
    public final SportClickHandler onClick;

    public SportListAdapter(SportClickHandler onClick) {
        super(DIFF);
        this.onClick = onClick;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sport_row, parent, false);
        // Remembers which child view was not found, for the error message
        int missingId = R.id.sport_row_count;
        TextView count = (TextView) ViewBindings.findChildViewById(view, R.id.sport_row_count);
        if (count != null) {
            // Each successful lookup moves missingId on to the next view, so when a lookup fails
            // the exception names the first view that was missing, checked in the order count,
            // icon, name.
            missingId = R.id.sport_row_icon;
            ActivityIconView icon = (ActivityIconView) ViewBindings.findChildViewById(view, R.id.sport_row_icon);
            if (icon != null) {
                missingId = R.id.sport_row_name;
                TextView name = (TextView) ViewBindings.findChildViewById(view, R.id.sport_row_name);
                if (name != null) {
                    LinearLayout root = (LinearLayout) view;
                    ItemSportRowBinding binding = new ItemSportRowBinding(root, count, icon, name);
                    return new SportListAdapter$ViewHolder(binding);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: "
                .concat(view.getResources().getResourceName(missingId)));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SportListAdapter$ViewHolder viewHolder = (SportListAdapter$ViewHolder) holder;
        SportCount sport = getItem(position);
        // Every view, including the click listener, is set again on each bind, so a recycled row
        // never keeps data or a click target from the sport it showed before.
        ItemSportRowBinding binding = viewHolder.binding;

        binding.sportRowIcon
            .setImageResource(ActivityKind.fromCode(sport.kindCode).icon);

        binding.sportRowName.setText(sport.name);

        TextView countView = binding.sportRowCount;
        // sport.count both picks the plural form and fills the format argument; for example, 1
        // selects the singular string and 7 selects the plural one showing "7".
        countView.setText(viewHolder.itemView.getResources().getQuantityString(
            R.plurals.workout_list_activity_count,
            sport.count,
            new Object[]{ sport.count }
        ));

        binding.getRoot()
            .setOnClickListener(new SportRowClickListener(this, sport, (byte) 5));
    }

    public static final GBDeviceDiffUtil<SportCount> DIFF = new GBDeviceDiffUtil<>((byte) 9);
}
