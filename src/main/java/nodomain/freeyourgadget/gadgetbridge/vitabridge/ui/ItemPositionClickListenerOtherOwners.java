/*
 * The bodies and constructors of ItemPositionClickListener for parts that
 * this program doesn't hold or binds otherwise: option rows of a card (VitaBridgeDialogs holds
 * none), the month grid of the Xiaomi Hipee P1 history (another program's device), and a weight
 * measurement's sheet (VitaBridgeWeightDetailActivity binds that click with its own listener).
 * Kept out of the build (excluded-sources.txt); they belong in the switch and constructors of
 * that class.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.List;

import kotlin.jvm.functions.Function1;

import nodomain.freeyourgadget.gadgetbridge.activities.hipee.XiaomiHipeeP1HistoryActivity;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyFatFallback;

final class ItemPositionClickListenerOtherOwners {
    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                Function1 onToggle = (Function1) this.receiver;
                int i = this.position;
                VitaBridgeDialogs.OptionRow option = (VitaBridgeDialogs.OptionRow) this.subject;
                Function1 selected = (Function1) this.extra;
                // The row's check mark is read back from selected after the toggle rather than
                // flipped locally, so it shows whatever onToggle decided for index i.
                onToggle.invoke(Integer.valueOf(i));
                option.setChecked(((Boolean) selected.invoke(Integer.valueOf(i))).booleanValue());
                break;
            case 1:
                XiaomiHipeeP1HistoryActivity historyActivity = (XiaomiHipeeP1HistoryActivity) this.receiver;
                Calendar monthView = (Calendar) this.extra;
                AlertDialog dialog = (AlertDialog) this.subject;
                Calendar calendar = historyActivity.selectedDay;
                int drawIndex = this.position;
                // Calendar fields 1 and 2 are YEAR and MONTH, so the shown month's year and month
                // are kept and position becomes the day; position 15 selects the 15th. The time is
                // then cleared, the dialog dismissed and the history redrawn.
                calendar.set(monthView.get(1), monthView.get(2), drawIndex);
                XiaomiHipeeP1HistoryActivity.clearTime(calendar);
                dialog.dismiss();
                historyActivity.draw$1();
                break;
            default:
                List list = (List) this.receiver;
                VitaBridgeWeightDetailActivity detailActivity = (VitaBridgeWeightDetailActivity) this.extra;
                VitaBridgeWeightDetailActivity.WeightItem item = (VitaBridgeWeightDetailActivity.WeightItem) this.subject;
                // Passes the items from position to the end of the list, e.g. indices 2 to 4 of a
                // five-item list, to the resolver with the activity's zone, and shows this item's
                // sheet with the result.
                detailActivity.showSingleMeasurementSheet(item, VitaBridgeBodyFatFallback.resolve(list.subList(this.position, list.size()), detailActivity.zone, detailActivity));
                break;
        }
    }

    public ItemPositionClickListener(List list, int i, VitaBridgeWeightDetailActivity activity,
            VitaBridgeWeightDetailActivity.WeightItem item) {
        this.classId = 3;
        this.receiver = list;
        this.position = i;
        this.extra = activity;
        this.subject = item;
    }

    public ItemPositionClickListener(Function1 onToggle, int i, VitaBridgeDialogs.OptionRow option,
            Function1 selected) {
        this.classId = 0;
        this.receiver = onToggle;
        this.position = i;
        this.subject = option;
        this.extra = selected;
    }

}
