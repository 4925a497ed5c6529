/*
 * A device-card action for one light of a Stratos 4 Pro watch. It gives a localized description
 * and a fixed id for each light, and an icon that follows the light's current mode. It is shown
 * only when the device can drive lights. Both the mode and whether the light service was found
 * come from the per-address state returned by Stratos4ProLights.state for the device's address.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.zeblaze.stratos4pro;

import android.content.Context;
import android.graphics.Color;

import kotlin.NoWhenBranchMatchedException;

import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCardAction;
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.service.devices.zeblaze.stratos4pro.Stratos4ProLights;
import nodomain.freeyourgadget.vitabridge.R;

import org.slf4j.Logger;

public final class Stratos4ProLightAction
  implements DeviceCardAction
{
  public final Stratos4ProLights.Light light;
  
  static
  {
    Color.rgb(244, 67, 54);
  }
  
  public Stratos4ProLightAction(Stratos4ProLights.Light light)
  {
    this.light = light;
  }
  
  @Override
  public final String getDescription(Context context, GBDevice device)
  {
    int resId;
    // The description is picked by the light's ordinal: 0 is the white light and 1 is the red
    // light.
    switch (this.light.ordinal())
    {
    case 0: 
      resId = R.string.stratos4pro_light_white;
      break;
    case 1: 
      resId = R.string.stratos4pro_light_red;
      break;
    default: 
      throw new NoWhenBranchMatchedException();
    }
    return context.getString(resId);
  }
  
  @Override
  public final int getIcon(GBDevice device)
  {
    Logger logger = Stratos4ProLights.LOG;
    String address = device.mAddress;
    // The icon is re-read from the stored state for this device address on each call. OFF shows
    // the off icon, and any other mode shows the on icon.
    if (Stratos4ProLights.state(address).mode(this.light) == Stratos4ProLights.Mode.OFF) {
      return R.drawable.ic_flashlight_off;
    }
    return R.drawable.ic_flashlight_on;
  }
  
  @Override
  public final String getId()
  {
    // The ids follow the same ordinal order as the descriptions, so each light gets its own fixed
    // id string.
    switch (this.light.ordinal())
    {
    case 0: 
      return "stratos4pro_light_white";
    case 1: 
      return "stratos4pro_light_red";
    default: 
      throw new NoWhenBranchMatchedException();
    }
  }
  
  @Override
  public final boolean isVisible(GBDevice device)
  {
    DeviceCoordinator coordinator = device.mDeviceType.getDeviceCoordinator();
    // The checks short-circuit in order: coordinator type, initialized device, light support, and
    // only then the stored state lookup. If any check fails, the action is hidden.
    if (coordinator instanceof Stratos4ProCoordinator && device.isInitialized() && Stratos4ProCoordinator.supportsLights(device))
    {
      Logger logger = Stratos4ProLights.LOG;
      String address = device.mAddress;
      if (Stratos4ProLights.state(address).getServiceFound()) {
        return true;
      }
    }
    return false;
  }
}
