/*
 * Has no methods or fields; loading the class only runs the static initializer, which touches each
 * listed TodayCardId constant.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge;

import kotlin.collections.CollectionsKt;

import nodomain.freeyourgadget.gadgetbridge.vitabridge.ui.VitaBridgeTodayLayoutEngine.TodayCardId;

/**
 * Abstract with only a static block, so it cannot be instantiated directly.
 */
public abstract class VitaBridgeDailyBriefFormatter {

    static {
        // Daily brief card order; the list is not kept.
        CollectionsKt.listOf(new TodayCardId[]{
                TodayCardId.STEPS,
                TodayCardId.SLEEP,
                TodayCardId.HR,
                TodayCardId.SPO2,
                TodayCardId.STRESS,
                TodayCardId.KCAL,
                TodayCardId.WORKOUT});
    }
}
