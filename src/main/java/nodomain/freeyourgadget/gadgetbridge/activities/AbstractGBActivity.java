package nodomain.freeyourgadget.gadgetbridge.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;
import nodomain.freeyourgadget.gadgetbridge.util.AndroidUtils;

/** The base of the app's screens: each shows in the language chosen in the settings. */
public abstract class AbstractGBActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AndroidUtils.setLanguage(this, GBApplication.getLanguage());
        super.onCreate(savedInstanceState);
    }
}
