/*
 * Implements a no-argument Kotlin callback that moves a ViewPager2 and returns Unit. The byte
 * given at construction picks the move: 0 jumps straight to page 2 with no animation, and any
 * other value goes forward one page. GBApplication.animateTransitions() decides whether that
 * forward move is animated.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.welcome;

import androidx.viewpager2.widget.ViewPager2;

import nodomain.freeyourgadget.gadgetbridge.GBApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class WelcomePagerAction implements Function0 {
    public final byte classId;
    public final ViewPager2 pager;

    public WelcomePagerAction(ViewPager2 viewPager2, byte b) {
        this.classId = b;
        this.pager = viewPager2;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        byte b = this.classId;
        Unit unit = Unit.INSTANCE;
        ViewPager2 viewPager2 = this.pager;
        switch (b) {
            case 0:
                // Index 2 is the last of the three welcome steps, so skipping lands on the final
                // page.
                viewPager2.setCurrentItem(2, false);
                return unit;
            default:
                viewPager2.setCurrentItem(viewPager2.getCurrentItem() + 1, GBApplication.animateTransitions());
                return unit;
        }
    }
}
