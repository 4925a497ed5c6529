/*
 * Hosts the three-step welcome pager. attachBaseContext applies the saved theme's night mode on
 * devices below Android 12 before the activity's resources are used. onCreate inflates the layout
 * and checks every required child, wires the skip and continue buttons to WelcomePagerAction,
 * builds three progress dots, and registers WelcomePageCallback together with a back callback that
 * steps back one page. onResume closes the screen
 * on a first run once a device is known, unless the activity was launched as a preview.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeUi;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTheme;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Collections;

import dagger.hilt.android.EntryPointAccessors;
import nodomain.freeyourgadget.gadgetbridge.GBApplication;

import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity;
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeEntryPoint;
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeRepository;
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeRepositoryImpl;
import nodomain.freeyourgadget.gadgetbridge.util.ui.data.ThemeSettings;
import nodomain.freeyourgadget.vitabridge.R;

public class WelcomeActivity extends AbstractGBActivity {
    /**
     * Makes inject() run its component lookup at most once, even if it is called again.
     */
    public boolean injected = false;

    public WelcomeActivity() {
        // The listener is added in the constructor so it is registered before the context becomes
        // available.
        addOnContextAvailableListener(context -> inject());
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        // Below Android 12 the theme's night mode is applied to the base configuration here
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Any error while looking up the theme leaves the context untouched.
            ThemeSettings themeSettings;
            try {
                Context applicationContext = newBase.getApplicationContext();
                applicationContext.getClass();
                ThemeEntryPoint entryPoint =
                        (ThemeEntryPoint) EntryPointAccessors.fromApplication(
                                applicationContext,
                                ThemeEntryPoint.class);
                ThemeRepository repository = entryPoint.themeRepository();
                themeSettings = ((ThemeRepositoryImpl) repository).readThemeSettings();
            } catch (Throwable e) {
                themeSettings = null;
            }

            // A failure is null, and null skips the override entirely.
            if (themeSettings != null) {
                Configuration base = newBase.getResources().getConfiguration();
                base.getClass();
                int nightMode = themeSettings.isDark(base)
                        ? Configuration.UI_MODE_NIGHT_YES
                        : Configuration.UI_MODE_NIGHT_NO;
                // A new context is built only when the current night bits differ. For example,
                // dark settings on a light system (night bits NO) yield UI_MODE_NIGHT_YES and a
                // new configuration.
                if ((base.uiMode & Configuration.UI_MODE_NIGHT_MASK) != nightMode) {
                    Configuration override = new Configuration(base);
                    // Replaces only the night bits and keeps the rest of uiMode, such as the UI
                    // type.
                    override.uiMode =
                            nightMode | (override.uiMode & ~Configuration.UI_MODE_NIGHT_MASK);
                    newBase = newBase.createConfigurationContext(override);
                    newBase.getClass();
                }
            }
        }
        // Always reached, with either the original context or the night-adjusted one.
        super.attachBaseContext(newBase);
    }

    /** The activity takes nothing from the app's component; this only marks it injected. */
    public final void inject() {
        if (!injected) {
            injected = true;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        // Inflated without a parent. Each required child is then looked up, and the first missing
        // one is reported; onCreate then returns with no content view set.
        View root = getLayoutInflater().inflate(R.layout.activity_vitabridge_welcome, null, false);
        FrameLayout continueContainer = root.findViewById(R.id.welcome_continue_container);
        if (continueContainer == null) {
            reportMissingView(root, R.id.welcome_continue_container);
            return;
        }
        LinearLayout dotsContainer = root.findViewById(R.id.welcome_dots);
        if (dotsContainer == null) {
            reportMissingView(root, R.id.welcome_dots);
            return;
        }
        ViewPager2 pager = root.findViewById(R.id.welcome_pager);
        if (pager == null) {
            reportMissingView(root, R.id.welcome_pager);
            return;
        }
        FrameLayout skipContainer = root.findViewById(R.id.welcome_skip_container);
        if (skipContainer == null) {
            reportMissingView(root, R.id.welcome_skip_container);
            return;
        }
        TextView step = root.findViewById(R.id.welcome_step);
        if (step == null) {
            reportMissingView(root, R.id.welcome_step);
            return;
        }
        ConstraintLayout rootLayout = (ConstraintLayout) root;

        Window window = getWindow();
        // Lets the content draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        setContentView(rootLayout);
        VitaBridgeTheme.applyPaperOrBlackBackground(findViewById(android.R.id.content));
        // Registered before the first layout dispatches insets, so the page keeps clear of the
        // system bars it now draws behind.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        pager.setAdapter(new WelcomeStepsAdapter(this));
        // Skip uses action 0, which jumps to the last page without animation.
        AppCompatButton skip = WelcomeViewsKt.welcomeButton(this, R.string.vb_welcome_skip, WelcomeButtonStyle.QUIET, new WelcomePagerAction(pager,  (byte) 0));
        skipContainer.addView(skip, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Continue uses action 1, which advances one page each press.
        AppCompatButton continueButton = WelcomeViewsKt.welcomeButton(this, R.string.vb_welcome_continue, WelcomeButtonStyle.PRIMARY, new WelcomePagerAction(pager, (byte) 1));
        continueContainer.addView(continueButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // One dot per step. The count of 3 must match the total used in WelcomePageCallback and
        // the last-page index 2 in WelcomePagerAction.
        ArrayList<View> dots = new ArrayList<>(3);
        for (int index = 0; index < 3; index++) {
            View dot = new View(this);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(VitaBridgeUi.dp(this, 4));
            dot.setBackground(background);
            // Each dot is 7dp wide with a 3dp margin on each side, so neighbouring dots sit 6dp
            // apart; height follows the container.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(VitaBridgeUi.dp(this, 7), ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMarginStart(VitaBridgeUi.dp(this, 3));
            params.setMarginEnd(VitaBridgeUi.dp(this, 3));
            dotsContainer.addView(dot, params);
            dots.add(dot);
        }
        final int inactiveDot = getColor(R.color.vb_hair);
        final int activeDot = getColor(R.color.vb_teal);
        // Built on the pager and registered with the dispatcher; WelcomePageCallback turns it on
        // or off depending on the page. A screen shown over the pager (the permission details)
        // closes first.
        final OnBackPressedCallback back = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, back);

        WelcomePageCallback pageCallback = new WelcomePageCallback(step, continueContainer, this, skip, back, dots, inactiveDot, activeDot);
        pager.registerOnPageChangeCallback(pageCallback);
        // Registering the callback does not report the current page, so onPageSelected and the dot
        // drawing are run once by hand to set the starting state.
        pageCallback.onPageSelected(pager.getCurrentItem());
        renderDots(dots, inactiveDot, activeDot, pager.getCurrentItem());
    }

    /**
     * Colours the dots for a pager [position] that may lie between two pages: each dot blends from
     * the inactive to the active colour as the position nears its page, so page 1.4 shows dot 1
     * mostly active and dot 2 partly.
     */
    static void renderDots(ArrayList<View> dots, int inactiveColor, int activeColor, float position) {
        for (int index = 0; index < dots.size(); index++) {
            float nearness = Math.max(0f, 1f - Math.abs(position - index));
            ((GradientDrawable) dots.get(index).getBackground()).setColor(ColorUtils.blendARGB(inactiveColor, activeColor, nearness));
        }
    }

    /**
     * The message carries the full resource name of the missing view, in the form package:id/name.
     */
    private static void reportMissingView(View root, int id) {
        throw new NullPointerException("Missing required view with ID: "
                .concat(root.getResources().getResourceName(id)));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A preview launch never closes itself, so the screen can be shown even after setup is
        // done.
        if (getIntent().getBooleanExtra("vitabridge_welcome_preview", false)) {
            return;
        }
        // first_run counts as true when it is unset. Only while it is still true and the device
        // list is not empty is it cleared and the screen finished, so this closing happens once.
        if (GBApplication.getPrefs().getBoolean("first_run", true)
                && !Collections.unmodifiableList(GBApplication.app().getDeviceManagerInstance().getDeviceList()).isEmpty()) {
            GBApplication.getPrefs().getPreferences().edit().putBoolean("first_run", false).apply();
            finish();
        }
    }
}
