/*
 * Builds a settings screen: onCreate inflates the settings layout, makes the toolbar the action
 * bar with an up arrow, and puts the subclass's newFragment into the settings container. The up
 * arrow is then handled like the system back button.
 */
package nodomain.freeyourgadget.gadgetbridge.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.appbar.MaterialToolbar;

import nodomain.freeyourgadget.vitabridge.R;

/** A settings screen: an app bar with the way back, over the one preference fragment it shows. */
public abstract class AbstractSettingsActivityV2 extends AbstractGBActivity {
    /** The fragment holding the screen's preferences. */
    protected abstract PreferenceFragmentCompat newFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Only on a fresh start; after recreation the fragment manager restores the earlier
        // fragment, and replacing it would throw away its saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, newFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Going through the back dispatcher lets registered back callbacks handle the press
            // first; if none do, the activity finishes.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
