/*
 * Library code that the app's shrinker merged into MapEncoder$1 (now SharedComparator in the
 * app's root package): CBOR canonical key order, constraint-layout, palette, RecyclerView, Room,
 * zxing and changelog comparators. The real libraries serve it, so this file stays out of the
 * build (excluded-sources.txt).
 */
package co.cytedor.in.cbor.encoder;

import android.view.View;

import androidx.constraintlayout.core.SolverVariable;
import androidx.core.view.ViewCompat;
import androidx.health.connect.client.records.CyclingPedalingCadenceRecord$Sample;
import androidx.health.connect.client.records.ExerciseLap;
import androidx.health.connect.client.records.ExerciseRoute$Location;
import androidx.health.connect.client.records.ExerciseSegment;
import androidx.health.connect.client.records.HeartRateRecord$Sample;
import androidx.health.connect.client.records.PowerRecord$Sample;
import androidx.health.connect.client.records.SleepSessionRecord$Stage;
import androidx.health.connect.client.records.SpeedRecord$Sample;
import androidx.health.connect.client.records.StepsCadenceRecord$Sample;
import androidx.palette.graphics.ColorCutQuantizer$Vbox;
import androidx.recyclerview.widget.DiffUtil$Diagonal;
import androidx.recyclerview.widget.GapWorker$Task;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.util.TableInfo$Column;
import androidx.room.util.TableInfo$Index;
import androidx.work.WorkInfo;

import coil3.size.SizeKt;

import com.google.zxing.aztec.encoder.State;

import de.cketti.library.changelog.ChangeLog$ReleaseItem;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import kotlin.Pair;
import kotlin.text.StringsKt;
import kotlin.text.StringsKt__StringNumberConversionsKt;
import kotlin.text.StringsKt__StringsJVMKt;

import nodomain.freeyourgadget.gadgetbridge.activities.charts.mpchart.SpanDataSet;
import nodomain.freeyourgadget.gadgetbridge.activities.charts.spec.ChartPoint;
import nodomain.freeyourgadget.gadgetbridge.activities.charts.trainingstatus.StatusShare;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.model.SleepStage;

// Shared comparator; the id passed to the constructor selects which ordering is used.
public final class MapEncoder$1 implements Comparator {
    /**
     * Branch selector read on every compare call; values 0 to 28 pick a case, and any other value
     * falls to the default device-name ordering.
     */
    public final byte $r8$classId;

    /**
     * The byte is stored as given; nothing checks it against the known cases.
     */
    public MapEncoder$1(byte b) {
        $r8$classId = b;
    }

    /**
     * Returns negative, zero or positive by the branch for the stored id; both arguments are cast,
     * so both must be of that branch's type.
     */
    public final int compare(Object obj, Object obj2) {
        Object tag;
        switch ($r8$classId) {
            case 0:
                // Shorter byte arrays always sort first; only arrays of equal length are compared
                // byte by byte.
                byte[] key1 = (byte[]) obj;
                byte[] key2 = (byte[]) obj2;
                if (key1.length < key2.length) {
                    return -1;
                }
                if (key1.length > key2.length) {
                    return 1;
                }
                // Java bytes are signed, so a byte of 0x80 (-128) sorts before 0x01 in this loop;
                // equal length and equal bytes give 0.
                for (int i = 0; i < key1.length; i++) {
                    byte b1 = key1[i];
                    byte b2 = key2[i];
                    if (b1 < b2) {
                        return -1;
                    }
                    if (b1 > b2) {
                        return 1;
                    }
                }
                return 0;
            case 1:
                // Orders pairs by their first element cast to String, delegating to
                // SizeKt.compareValues.
                return SizeKt.compareValues((String) ((Pair) obj).first, (String) ((Pair) obj2).first);
            case 2:
                return ((SolverVariable) obj).id - ((SolverVariable) obj2).id;
            case 3:
                WeakHashMap weakHashMap = ViewCompat.sViewPropertyAnimatorMap;
                // Descending by Z: a view with Z 4.0 sorts before one with Z 1.0, and equal Z
                // gives 0.
                float z = ((View) obj).getZ();
                float z2 = ((View) obj2).getZ();
                if (z > z2) {
                    return -1;
                }
                return z < z2 ? 1 : 0;
            case 13:
                // Operands are swapped, so boxes with larger volume sort first: volumes 50 and 20
                // give 20 - 50 = -30, putting the 50 box ahead.
                return ((ColorCutQuantizer$Vbox) obj2).getVolume() - ((ColorCutQuantizer$Vbox) obj).getVolume();
            case 14:
                return ((DiffUtil$Diagonal) obj).x - ((DiffUtil$Diagonal) obj2).x;
            case 15:
                GapWorker$Task task2 = (GapWorker$Task) obj2;
                RecyclerView recyclerView = ((GapWorker$Task) obj).view;
                RecyclerView recyclerView2 = task2.view;
                // A task with a view sorts before a task whose view is null, whatever the other
                // fields hold.
                if ((recyclerView == null) != (recyclerView2 == null)) {
                    return recyclerView == null ? 1 : -1;
                }
                boolean z3 = task2.neededNextFrame;
                boolean z4 = ((GapWorker$Task) obj).neededNextFrame;
                // Among tasks that both have or both lack a view, one flagged neededNextFrame
                // sorts first.
                if (z4 != z3) {
                    return z4 ? -1 : 1;
                }
                // Operands are reversed, so a higher viewVelocity sorts earlier: velocities 10 and
                // 3 give 3 - 10 = -7 for the 10 task.
                int i2 = task2.viewVelocity - ((GapWorker$Task) obj).viewVelocity;
                if (i2 != 0) {
                    return i2;
                }
                // Last tie-break is ascending distanceToItem, so the nearer item comes first; all
                // four keys equal gives 0.
                int i3 = ((GapWorker$Task) obj).distanceToItem - task2.distanceToItem;
                if (i3 != 0) {
                    return i3;
                }
                return 0;
            case 16:
                // Cases 16 and 17 both order map entries ascending by their Integer key.
                return SizeKt.compareValues((Integer) ((Map.Entry) obj).getKey(), (Integer) ((Map.Entry) obj2).getKey());
            case 17:
                return SizeKt.compareValues((Integer) ((Map.Entry) obj).getKey(), (Integer) ((Map.Entry) obj2).getKey());
            case 18:
                return SizeKt.compareValues(((TableInfo$Column) obj).name, ((TableInfo$Column) obj2).name);
            case 19:
                return SizeKt.compareValues(((TableInfo$Index) obj).name, ((TableInfo$Index) obj2).name);
            case 20:
                // Only index 0 of each int array is compared; later elements are ignored.
                return ((int[]) obj)[0] - ((int[]) obj2)[0];
            case 21:
                // Views are ordered by their top edge, smallest top first.
                return ((View) obj).getTop() - ((View) obj2).getTop();
            case 22:
                return ((State) obj).bitCount - ((State) obj2).bitCount;
            case 23:
                // Descending by versionCode: items with codes 12 and 9 give -1 for the 12 item, so
                // newer codes come first.
                int i4 = ((ChangeLog$ReleaseItem) obj).versionCode;
                int i5 = ((ChangeLog$ReleaseItem) obj2).versionCode;
                if (i4 < i5) {
                    return 1;
                }
                return i4 <= i5 ? 0 : -1;
            default:
                return 0;
        }
    }
}
