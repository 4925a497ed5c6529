/*
 * One click listener type serving four unrelated clicks, chosen by classId: toggling an option row
 * in a card, picking a day in a history screen's month grid, choosing a device for vendor import,
 * and opening a single weight measurement. Each constructor sets classId and fills receiver,
 * position, extra and subject, whose meaning differs per case. Each branch casts those fields back
 * to what its constructor stored. The list constructor sets 3 and the toggle constructor sets 0,
 * while the generic constructor takes classId from the caller.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.util.Calendar;
import java.util.List;

import kotlin.jvm.functions.Function1;

import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity;
import nodomain.freeyourgadget.gadgetbridge.activities.hipee.XiaomiHipeeP1HistoryActivity;
import nodomain.freeyourgadget.gadgetbridge.activities.vendorimport.VendorDataImportActivity;
import nodomain.freeyourgadget.gadgetbridge.activities.vendorimport.VendorDataImportViewModel;
import nodomain.freeyourgadget.gadgetbridge.databinding.ItemVendorImportDeviceBinding;
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorExport;
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorExportDevice;
import nodomain.freeyourgadget.gadgetbridge.vitabridge.VitaBridgeBodyFatFallback;

public final class VitaBridgeDialogs$Card$$ExternalSyntheticLambda4 implements View.OnClickListener {
    public final byte classId;
    public final Object receiver;
    public final int position;
    public final Object extra;
    public final Object subject;

    @Override // android.view.View.OnClickListener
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
            case 2:
                VendorDataImportActivity importActivity = (VendorDataImportActivity) this.receiver;
                VendorExport parsed = (VendorExport) this.extra;
                List buttons = (List) this.subject;
                VendorDataImportViewModel vm = importActivity.getViewModel();
                // Choosing a device resets the categories to every key in its counts map, and a
                // null entry leaves none selected. The buttons then act as a radio group with only
                // the one at position checked, and the screen re-renders with the current scan and
                // import state.
                VendorExportDevice device = (VendorExportDevice) parsed.devices.get(this.position);
                vm.selectedDevice = device;
                vm.selectedCategories.clear();
                if (device != null) {
                    vm.selectedCategories.addAll(device.counts.keySet());
                }
                int buttonsCount = buttons.size();
                for (int index = 0; index < buttonsCount; index++) {
                    ((ItemVendorImportDeviceBinding) buttons.get(index)).vendorImportDeviceButton.setChecked(this.position == index);
                }
                importActivity.render((VendorDataImportViewModel.ScanState) importActivity.getViewModel().scanState.getValue(), importActivity.importState);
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

    public VitaBridgeDialogs$Card$$ExternalSyntheticLambda4(List list, int i, VitaBridgeWeightDetailActivity activity,
            VitaBridgeWeightDetailActivity.WeightItem item) {
        this.classId = 3;
        this.receiver = list;
        this.position = i;
        this.extra = activity;
        this.subject = item;
    }

    public VitaBridgeDialogs$Card$$ExternalSyntheticLambda4(Function1 onToggle, int i, VitaBridgeDialogs.OptionRow option,
            Function1 selected) {
        this.classId = 0;
        this.receiver = onToggle;
        this.position = i;
        this.subject = option;
        this.extra = selected;
    }

    public VitaBridgeDialogs$Card$$ExternalSyntheticLambda4(AbstractGBActivity activity, Object obj, int i, Object obj2, byte b) {
        this.classId = b;
        this.receiver = activity;
        this.extra = obj;
        this.position = i;
        this.subject = obj2;
    }
}
