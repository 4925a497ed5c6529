/*
 * One click listener type serving four unrelated clicks, chosen by classId: toggling an option row
 * in a card, picking a day in a history screen's month grid, choosing a device for vendor import,
 * and opening a single weight measurement. Each constructor sets classId and fills receiver,
 * position, extra and subject, whose meaning differs per case. Each branch casts those fields back
 * to what its constructor stored. The generic constructor takes classId from the caller. The
 * bodies and constructors of cases 0, 1 and 3 wait in ItemPositionClickListenerOtherOwners.java.
 */
package nodomain.freeyourgadget.gadgetbridge.vitabridge.ui;

import android.view.View;

import java.util.List;

import nodomain.freeyourgadget.gadgetbridge.activities.AbstractGBActivity;
import nodomain.freeyourgadget.gadgetbridge.activities.vendorimport.VendorDataImportActivity;
import nodomain.freeyourgadget.gadgetbridge.activities.vendorimport.VendorDataImportViewModel;
import nodomain.freeyourgadget.gadgetbridge.databinding.ItemVendorImportDeviceBinding;
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorExport;
import nodomain.freeyourgadget.gadgetbridge.vendorimport.VendorExportDevice;

public final class ItemPositionClickListener implements View.OnClickListener {
    public final byte classId;
    public final Object receiver;
    public final int position;
    public final Object extra;
    public final Object subject;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.classId) {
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
        }
    }

    public ItemPositionClickListener(AbstractGBActivity activity, Object obj, int i, Object obj2, byte b) {
        this.classId = b;
        this.receiver = activity;
        this.extra = obj;
        this.position = i;
        this.subject = obj2;
    }
}
