/*
 * Keeps the welcome screen's controls matched to the pager's position. While the user drags, it
 * redraws the progress dots from the fractional scroll position. When a page settles, it updates
 * the step label and its spoken description, hides the skip button and a container on the final
 * page, and enables the back callback only past the first page. WelcomeActivity builds it from its
 * views, then calls onPageSelected once itself so the starting
 * state is drawn before any scroll happens.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome;

import android.widget.FrameLayout;
import android.widget.TextView;

import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import nodomain.freeyourgadget.vitabridge.R;

public final class WelcomePageCallback extends ViewPager2.OnPageChangeCallback {
    public final OnBackPressedCallback back;
    public final TextView step;
    public final FrameLayout continueContainer;
    public final int activeColor;
    public final WelcomeActivity activity;
    public final int inactiveColor;
    public final AppCompatButton skip;

    public final ArrayList<View> dots;

    public WelcomePageCallback(TextView step, FrameLayout continueContainer, WelcomeActivity activity, AppCompatButton appCompatButton, OnBackPressedCallback onBackPressedDispatcherKt$addCallback$callback$1, ArrayList<View> arrayList, int i, int i2) {
        this.step = step;
        this.continueContainer = continueContainer;
        this.activity = activity;
        this.skip = appCompatButton;
        this.back = onBackPressedDispatcherKt$addCallback$callback$1;
        this.dots = arrayList;
        this.inactiveColor = i;
        this.activeColor = i2;
    }

    @Override // androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
    public final void onPageScrolled(int i, float f, int i2) {
        // Adding the offset to the position gives a continuous page value. For example, page 1
        // scrolled 40% toward page 2 passes 1.4, so the dots can blend between steps.
        WelcomeActivity.renderDots(this.dots, this.inactiveColor, this.activeColor, f + i);
    }

    @Override // androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
    public final void onPageSelected(int i) {
        boolean z = true;
        TextView textView = this.step;
        WelcomeActivity welcomeActivity = this.activity;
        // The step number is one-based against a fixed total of 3, so page 0 reads as step 1 of 3.
        textView.setText(welcomeActivity.getString(R.string.vb_welcome_step_number, Integer.valueOf(i + 1), 3));
        textView.setContentDescription(welcomeActivity.getString(R.string.vb_welcome_step_description, Integer.valueOf(i + 1), 3));
        // On the last page (index 2) the skip button becomes INVISIBLE (4) and keeps its space.
        // The frame is set to GONE (8) and gives up its space. Every other page shows both (0).
        int i2 = i == 2 ? 4 : 0;
        AppCompatButton appCompatButton = this.skip;
        appCompatButton.setVisibility(i2);
        this.continueContainer.setVisibility(i == 2 ? 8 : 0);
        // Back stays disabled on page 0, so this callback only takes back presses from page 1 on.
        if (i <= 0) {
            z = false;
        }
        this.back.setEnabled(z);
    }
}
