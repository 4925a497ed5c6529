/*
 * Supplies many unrelated sort orders from one Comparator class, choosing the ordering by a byte
 * id fixed at construction. Each id expects one element type, and compare casts both arguments to
 * it, so passing the wrong type throws ClassCastException. Most branches order by a time, name or
 * coordinate, several through compareValues. Some branches are descending: span data sets by
 * width and shares by days. No state is kept beyond the id, so one instance may be reused for any
 * number of sorts.
 */
package nodomain.freeyourgadget.gadgetbridge;

import androidx.health.connect.client.records.CyclingPedalingCadenceRecord;
import androidx.health.connect.client.records.ExerciseLap;
import androidx.health.connect.client.records.ExerciseRoute;
import androidx.health.connect.client.records.ExerciseSegment;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.records.PowerRecord;
import androidx.health.connect.client.records.SleepSessionRecord;
import androidx.health.connect.client.records.SpeedRecord;
import androidx.health.connect.client.records.StepsCadenceRecord;
import androidx.work.WorkInfo;

import java.util.Comparator;
import java.util.Iterator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;

import nodomain.freeyourgadget.gadgetbridge.activities.charts.spec.ChartPoint;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.model.SleepStage;

// Shared comparator; the id passed to the constructor selects which ordering is used.
public final class SharedComparator implements Comparator {
    /**
     * Branch selector read on every compare call; values 4 to 12 and 24 to 28 pick a case, and any other value
     * falls to the default device-name ordering.
     */
    public final byte classId;

    /**
     * The byte is stored as given; nothing checks it against the known cases.
     */
    public SharedComparator(byte b) {
        classId = b;
    }

    /**
     * Returns negative, zero or positive by the branch for the stored id; both arguments are cast,
     * so both must be of that branch's type.
     */
    public final int compare(Object obj, Object obj2) {
        Object tag;
        switch (classId) {
            case 4:
                // Cadence samples are ordered by their time field through compareValues
                // rather than by casting to Comparable.
                return ComparisonsKt.compareValues(((CyclingPedalingCadenceRecord.Sample) obj).getTime(), ((CyclingPedalingCadenceRecord.Sample) obj2).getTime());
            case 5:
                // Cases 5 to 12 each cast the time or start time to Comparable and compare
                // ascending, so earlier entries sort first.
                return ((ExerciseLap) obj).getStartTime().compareTo(((ExerciseLap) obj2).getStartTime());
            case 6:
                return ((ExerciseSegment) obj).getStartTime().compareTo(((ExerciseSegment) obj2).getStartTime());
            case 7:
                return ((HeartRateRecord.Sample) obj).getTime().compareTo(((HeartRateRecord.Sample) obj2).getTime());
            case 8:
                return ((PowerRecord.Sample) obj).getTime().compareTo(((PowerRecord.Sample) obj2).getTime());
            case 9:
                return ((SleepSessionRecord.Stage) obj).getStartTime().compareTo(((SleepSessionRecord.Stage) obj2).getStartTime());
            case 10:
                return ((SpeedRecord.Sample) obj).getTime().compareTo(((SpeedRecord.Sample) obj2).getTime());
            case 11:
                return ComparisonsKt.compareValues(((StepsCadenceRecord.Sample) obj).getTime(), ((StepsCadenceRecord.Sample) obj2).getTime());
            case 12:
                return ((ExerciseRoute.Location) obj).getTime().compareTo(((ExerciseRoute.Location) obj2).getTime());
            case 24:
                // Orders work items by the timestamp in their "createdAt-" tag, 0 if missing or unparsable
                Iterator it = ((WorkInfo) obj).getTags().iterator();
                // Only the first tag starting with "createdAt-" is used; later matching tags are
                // never read.
                while (true) {
                    tag = null;
                    if (!it.hasNext()) {
                        break;
                    }
                    tag = it.next();
                    if (StringsKt.startsWith((String) tag, "createdAt-", false)) {
                        break;
                    }
                }
                String str = (String) tag;
                long longValue = 0;
                // With tag "createdAt-1500" the prefix is removed and 1500 is parsed; a tag like
                // "createdAt-abc" parses to null and is then treated as 0.
                Long longOrNull = str != null ? StringsKt.toLongOrNull(StringsKt.removePrefix(str, "createdAt-")) : null;
                if (longOrNull == null) {
                    longOrNull = 0L;
                }
                // The second item is searched the same way, its value staying 0 when no tag
                // matches or parsing fails.
                Iterator it2 = ((WorkInfo) obj2).getTags().iterator();
                while (true) {
                    tag = null;
                    if (!it2.hasNext()) {
                        break;
                    }
                    tag = it2.next();
                    if (StringsKt.startsWith((String) tag, "createdAt-", false)) {
                        break;
                    }
                }
                String str2 = (String) tag;
                if (str2 != null) {
                    Long longOrNull2 = StringsKt.toLongOrNull(StringsKt.removePrefix(str2, "createdAt-"));
                    if (longOrNull2 != null) {
                        longValue = longOrNull2;
                    }
                }
                // Items with no usable tag compare as 0 and so sort before every positive
                // timestamp.
                return longOrNull.compareTo(Long.valueOf(longValue));
            case 25:
                // Chart points are ordered ascending by x, compared as boxed Double values.
                return Double.valueOf(((ChartPoint) obj).x).compareTo(Double.valueOf(((ChartPoint) obj2).x));
            case 27:
                // Sleep stages are ordered ascending by startTime.
                return Long.valueOf(((SleepStage) obj).startTime).compareTo(Long.valueOf(((SleepStage) obj2).startTime));
            // Cases 26 and 28 stand in SharedComparatorOtherOwners.java.
            default:
                // Covers id 29 and any unlisted id, ordering devices by the string from
                // getAliasOrName.
                return ComparisonsKt.compareValues(((GBDevice) obj).getAliasOrName(), ((GBDevice) obj2).getAliasOrName());
        }
    }
}
