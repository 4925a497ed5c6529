/*
 * Fragment adapter tied to the given activity; WelcomeActivity sets it as the welcome pager's
 * adapter. Its three pages are the intro (with the theme choice), the overview and the start page.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public final class WelcomeStepsAdapter extends FragmentStateAdapter {
    public WelcomeStepsAdapter(AppCompatActivity appCompatActivity) {
        super(appCompatActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new VitaBridgeWelcomeIntroFragment();
            case 1:
                return new VitaBridgeWelcomeOverviewFragment();
            default:
                return new VitaBridgeWelcomeStartFragment();
        }
    }

    @Override
    public int getItemCount() {
        return 3;
    }
}
