/*
 * Hosts the workout statistics screen for the GBDevice passed in the "device" intent extra.
 * onCreate obtains a WorkoutStatisticsViewModel through viewModel$delegate and, unless its loading
 * flag is set, stores the device and starts a load. On first creation only, it then places a
 * SportListFragment in fragment_container. The home menu item is routed to the back dispatcher.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.workouts.statistics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;

import androidx.core.content.IntentCompat;
import androidx.lifecycle.ViewModelLazy;
import kotlin.jvm.internal.Reflection;

import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.vitabridge.R;

public final class WorkoutStatisticsActivity extends AbstractGBActivity {

    /**
     * Built from the view model's class and three WorkoutStatisticsActivityProducer instances told
     * apart by their byte argument; getValue in onCreate returns the view model.
     */
    public final ViewModelLazy viewModel$delegate = new ViewModelLazy(
        Reflection.getOrCreateKotlinClass(WorkoutStatisticsViewModel.class),
        new WorkoutStatisticsActivityProducer(this, (byte) 1),
        new WorkoutStatisticsActivityProducer(this, (byte) 0),
        new WorkoutStatisticsActivityProducer(this, (byte) 2));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Throws a NullPointerException if the activity has no intent, before the extra is read.
        intent.getClass();

        GBDevice device = (GBDevice) (Parcelable) IntentCompat.getParcelableExtra(
                intent, "device", GBDevice.class);
        this.setContentView(R.layout.activity_workout_statistics);

        WorkoutStatisticsViewModel viewModel = (WorkoutStatisticsViewModel) this.viewModel$delegate.getValue();
        // startLoad is skipped while loading is set, so a re-created activity does not start a
        // second load on top of one already running.
        if (!viewModel.loading) {
            viewModel.device = device;
            viewModel.startLoad(device);
        }

        // After re-creation the FragmentManager restores the fragment it already holds, so adding
        // another one here would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SportListFragment(), (String) null).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getClass();
        // The up arrow behaves exactly like a back press, so any back handling registered with the
        // dispatcher also applies to it.
        if (item.getItemId() == android.R.id.home) {
            this.getOnBackPressedDispatcher().onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
