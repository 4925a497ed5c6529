/*
 * Cases 26 and 28 of SharedComparator, for parts of the larger program that this one doesn't
 * have: the span data sets of its MPAndroidChart charts (SpanDataSet) and the shares of its
 * training-status chart (StatusShare). Nothing here sorts either, so this file stays out of the
 * build (excluded-sources.txt); the cases belong in SharedComparator.compare's switch.
 */
package nodomain.freeyourgadget.gadgetbridge;

import nodomain.freeyourgadget.gadgetbridge.activities.charts.mpchart.SpanDataSet;
import nodomain.freeyourgadget.gadgetbridge.activities.charts.trainingstatus.StatusShare;

final class SharedComparatorOtherOwners {
    public final int compare(Object obj, Object obj2) {
        switch (classId) {
            case 26:
                // Width is xMax minus xMin, with obj2 first, so wider sets sort earlier: widths 8
                // and 3 place the 8 set first.
                return ((Comparable) (((SpanDataSet) obj2).xMax - ((SpanDataSet) obj2).xMin)).compareTo((((SpanDataSet) obj).xMax - ((SpanDataSet) obj).xMin));
            case 28:
                // Arguments are swapped, so entries with more days sort first.
                return Long.valueOf(((StatusShare) obj2).days).compareTo(Long.valueOf(((StatusShare) obj).days));
        }
    }
}
