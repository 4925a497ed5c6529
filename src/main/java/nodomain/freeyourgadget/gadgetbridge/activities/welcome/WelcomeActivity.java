/*
 * Hosts the three-step welcome pager. attachBaseContext applies the saved theme's night mode on
 * devices below Android 12 before the activity's resources are used. onCreate inflates the layout
 * and checks every required child, wires the skip and continue buttons to WelcomePagerAction,
 * builds three progress dots, and registers WelcomePageCallback together with a back callback.
 * These parts share the pager and a NotNullVar holder of this activity. onResume closes the screen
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

import androidx.activity.OnBackPressedDispatcherKt$addCallback$callback$1;
import androidx.appcompat.app.AppCompatActivity$2;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeUi;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTheme;
import androidx.core.os.BundleCompat;
import androidx.core.view.WindowCompat;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.impl.Processor$$ExternalSyntheticLambda2;

import com.google.crypto.tink.PrimitiveSet;

import java.util.ArrayList;
import java.util.Collections;

import kotlin.Result$Failure;
import kotlin.UnsignedKt;
import dagger.hilt.android.EntryPointAccessors;
import kotlin.properties.NotNullVar;
import nodomain.freeyourgadget.gadgetbridge.GBApplication;

import nodomain.freeyourgadget.gadgetbridge.DaggerGBApplication_HiltComponents_SingletonC$SingletonCImpl;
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
        contextAwareHelper.addOnContextAvailableListener(new AppCompatActivity$2(this, (byte) 7));
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        // Below Android 12 the theme's night mode is applied to the base configuration here
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Holds either the loaded settings or a Result$Failure, so any error while looking up
            // the theme leaves the context untouched.
            Object o;
            try {
                Context applicationContext = newBase.getApplicationContext();
                applicationContext.getClass();
                ThemeEntryPoint entryPoint =
                        (ThemeEntryPoint) EntryPointAccessors.fromApplication(
                                applicationContext,
                                ThemeEntryPoint.class);
                ThemeRepository repository = (ThemeRepository)
                        ((DaggerGBApplication_HiltComponents_SingletonC$SingletonCImpl) entryPoint)
                                .bindThemeRepositoryProvider.get();
                o = ((ThemeRepositoryImpl) repository)
                        .themeSettings.$$delegate_0.getValue();
            } catch (Throwable e) {
                o = new Result$Failure(e);
            }

            // A failure becomes null, and null skips the override entirely.
            ThemeSettings themeSettings = (ThemeSettings) (o instanceof Result$Failure ? null : o);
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

    @Override
    public final void inject() {
        if (!injected) {
            injected = true;
            Object unused = ((WelcomeActivity_GeneratedInjector) generatedComponent());
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wraps this activity so the page callback and the posted window task can reach it;
        // WelcomePageCallback reads its value back as a WelcomeActivity.
        final NotNullVar holder = new NotNullVar(this, (byte) 20);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        // Inflated without a parent. Each required child is then looked up, and the first missing
        // one is reported; onCreate then returns with no content view set.
        View root = getLayoutInflater().inflate(R.layout.activity_vitabridge_welcome, null, false);
        FrameLayout continueContainer = (FrameLayout) BundleCompat.findChildViewById(root, R.id.welcome_continue_container);
        if (continueContainer == null) {
            reportMissingView(root, R.id.welcome_continue_container);
            return;
        }
        LinearLayout dotsContainer = (LinearLayout) BundleCompat.findChildViewById(root, R.id.welcome_dots);
        if (dotsContainer == null) {
            reportMissingView(root, R.id.welcome_dots);
            return;
        }
        ViewPager2 pager = (ViewPager2) BundleCompat.findChildViewById(root, R.id.welcome_pager);
        if (pager == null) {
            reportMissingView(root, R.id.welcome_pager);
            return;
        }
        FrameLayout skipContainer = (FrameLayout) BundleCompat.findChildViewById(root, R.id.welcome_skip_container);
        if (skipContainer == null) {
            reportMissingView(root, R.id.welcome_skip_container);
            return;
        }
        TextView step = (TextView) BundleCompat.findChildViewById(root, R.id.welcome_step);
        if (step == null) {
            reportMissingView(root, R.id.welcome_step);
            return;
        }
        ConstraintLayout rootLayout = (ConstraintLayout) root;
        // Bundles the inflated views so WelcomePageCallback can reach the step label and a
        // container through one object.
        final PrimitiveSet views = new PrimitiveSet(rootLayout, continueContainer, dotsContainer, pager, skipContainer, step);

        Window window = getWindow();
        // Lets the content draw behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        setContentView(rootLayout);
        setTopShade(null);
        VitaBridgeTheme.applyPaperOrBlackBackground(findViewById(android.R.id.content));
        // Posted so it runs from the decor view's queue after setContentView, not during onCreate.
        window.getDecorView().post(new Processor$$ExternalSyntheticLambda2(window, holder, (byte) 27));

        pager.setAdapter(new WelcomeStepsAdapter(this));
        // Skip uses action 0, which jumps to the last page without animation.
        AppCompatButton skip = UnsignedKt.welcomeButton(this, R.string.vb_welcome_skip, WelcomeButtonStyle.QUIET, new WelcomePagerAction(pager,  (byte) 0));
        skipContainer.addView(skip, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Continue uses action 1, which advances one page each press.
        AppCompatButton continueButton = UnsignedKt.welcomeButton(this, R.string.vb_welcome_continue, WelcomeButtonStyle.PRIMARY, new WelcomePagerAction(pager, (byte) 1));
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
        // or off depending on the page.
        final OnBackPressedDispatcherKt$addCallback$callback$1 back = new OnBackPressedDispatcherKt$addCallback$callback$1(pager, (byte) 7);
        getOnBackPressedDispatcher().addCallback(back, this);

        WelcomePageCallback pageCallback = new WelcomePageCallback(views, holder, skip, back, dots, inactiveDot, activeDot);
        pager.registerOnPageChangeCallback(pageCallback);
        // Registering the callback does not report the current page, so onPageSelected and the dot
        // drawing are run once by hand to set the starting state.
        pageCallback.onPageSelected(pager.getCurrentItem());
        NotNullVar.show$renderDots(dots, holder, inactiveDot, activeDot, pager.getCurrentItem());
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
                && !Collections.unmodifiableList(GBApplication.app().getDeviceManagerInstance().deviceList).isEmpty()) {
            GBApplication.getPrefs().preferences.edit().putBoolean("first_run", false).apply();
            finish();
        }
    }
}
