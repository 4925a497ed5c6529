/*
 * Fragment adapter tied to the given activity; WelcomeActivity sets it as the welcome pager's
 * adapter.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public final class WelcomeStepsAdapter extends FragmentStateAdapter {
    public WelcomeStepsAdapter(AppCompatActivity appCompatActivity) {
        super(appCompatActivity);
    }
}
