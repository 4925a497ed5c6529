/*
 * The view holder of a sport row, holding the row's binding.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics;

import androidx.recyclerview.widget.RecyclerView;

import nodomain.freeyourgadget.vitabridge.databinding.ItemSportRowBinding;

public final class SportListAdapter$ViewHolder extends RecyclerView.ViewHolder {
    public final ItemSportRowBinding binding;

    public SportListAdapter$ViewHolder(ItemSportRowBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
