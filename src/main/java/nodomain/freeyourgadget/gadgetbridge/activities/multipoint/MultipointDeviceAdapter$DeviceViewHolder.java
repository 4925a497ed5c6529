/*
 * Holds the views of one device row in a RecyclerView list. The constructor looks up an icon, a
 * name text, an address text and two buttons in the inflated row once, so code that binds the row
 * can set them without repeated view lookups.
 */
package nodomain.freeyourgadget.gadgetbridge.activities.multipoint;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nodomain.freeyourgadget.vitabridge.R;

public final class MultipointDeviceAdapter$DeviceViewHolder extends RecyclerView.ViewHolder {
    public final ImageView deviceIcon;
    public final TextView deviceName;
    public final TextView deviceAddress;
    public final Button connectionButton;
    public final Button forgetButton;

    public MultipointDeviceAdapter$DeviceViewHolder(View view) {
        super(view);
        // Each lookup is followed by getClass(), which throws NullPointerException if the row
        // layout lacks that id, so a missing view fails when the holder is built. The cast then
        // requires the view to be of the matching widget type.
        View findViewById = view.findViewById(R.id.device_icon);
        findViewById.getClass();
        this.deviceIcon = (ImageView) findViewById;
        View findViewById2 = view.findViewById(R.id.device_name);
        findViewById2.getClass();
        this.deviceName = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.device_address);
        findViewById3.getClass();
        this.deviceAddress = (TextView) findViewById3;
        View findViewById4 = view.findViewById(R.id.connection_button);
        findViewById4.getClass();
        this.connectionButton = (Button) findViewById4;
        View findViewById5 = view.findViewById(R.id.forget_button);
        findViewById5.getClass();
        this.forgetButton = (Button) findViewById5;
    }

}
