/*
 * Describes the Yunmai Bluetooth LE body scale to the app. Advertised names are matched against a
 * fixed case-insensitive pattern, and a matching device gets a support object that is registered
 * for a measurement service and a command service. The coordinator also reports that the device is
 * an experimental scale with no battery count and weight charts, and it reads stored weights
 * through the generic weight sample provider.
 */
package nodomain.freeyourgadget.gadgetbridge.devices.yunmai;

import java.util.regex.Pattern;

import nodomain.freeyourgadget.gadgetbridge.devices.AbstractBLEDeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.DeviceCoordinator;
import nodomain.freeyourgadget.gadgetbridge.devices.GenericWeightSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.devices.TimeSampleProvider;
import nodomain.freeyourgadget.gadgetbridge.entities.DaoSession;
import nodomain.freeyourgadget.gadgetbridge.impl.GBDevice;
import nodomain.freeyourgadget.gadgetbridge.service.DeviceSupport;
import nodomain.freeyourgadget.gadgetbridge.service.devices.yunmai.YunmaiScaleProtocol;
import nodomain.freeyourgadget.gadgetbridge.service.devices.yunmai.YunmaiScaleSupport;
import nodomain.freeyourgadget.vitabridge.R;

public final class YunmaiScaleCoordinator
  extends AbstractBLEDeviceCoordinator
{
  /**
   * Compiled once and shared by every instance. The match is anchored at both ends, so the whole
   * advertised name must match: the four prefixes accept any suffix, while "YUNMAI-Scale-3" must
   * match exactly, ignoring case, so "yunmai-scale-3" also passes.
   */
  public static final Pattern NAME_PATTERN;
  
  static
  {
    // flag 2 is Pattern.CASE_INSENSITIVE
    Pattern pattern = Pattern.compile("^(?:YUNMAI-ISSE.*|YUNMAI-SIGNAL.*|YUNMAI-ISM.*|YUNMAI-ISC2P.*|YUNMAI-Scale-3)$", 2);
    NAME_PATTERN = pattern;
  }
  
  @Override
  public final DeviceSupport createDeviceSupport(GBDevice device)
  {
    YunmaiScaleSupport support = new YunmaiScaleSupport(YunmaiScaleSupport.LOG);
    support.lastSavedWeightKg = -1.0F;
    // Both services are registered on the support before it is returned, so it covers the
    // measurement service and the command service.
    support.addSupportedService(YunmaiScaleProtocol.UUID_SERVICE_MEAS);
    support.addSupportedService(YunmaiScaleProtocol.UUID_SERVICE_CMD);
    return support;
  }
  
  @Override
  public final int getBatteryCount(GBDevice device)
  {
    // A count of zero means no battery is shown for this device.
    return 0;
  }
  
  @Override
  public final int getBondingStyle()
  {
    return 0;
  }
  
  @Override
  public final int getDefaultIconResource()
  {
    return R.drawable.ic_device_miscale;
  }
  
  @Override
  public final DeviceCoordinator.DeviceKind getDeviceKind(GBDevice device)
  {
    return DeviceCoordinator.DeviceKind.SCALE;
  }
  
  @Override
  public final int getDeviceNameResource()
  {
    return R.string.devicetype_yunmai_scale;
  }
  
  @Override
  public final String getManufacturer()
  {
    return "Yunmai";
  }
  
  @Override
  public final Pattern getSupportedDeviceName()
  {
    return NAME_PATTERN;
  }
  
  @Override
  public final TimeSampleProvider getWeightSampleProvider(GBDevice device, DaoSession session)
  {
    return new GenericWeightSampleProvider(device, session);
  }
  
  @Override
  public final boolean isExperimental()
  {
    return true;
  }
  
  @Override
  public final boolean supportsCharts(GBDevice device)
  {
    return true;
  }
  
  @Override
  public final boolean supportsStandardImpedanceCalibration(GBDevice device)
  {
    // Weight measurement, impedance calibration and charts are all switched on for every device,
    // whatever the device argument.
    return true;
  }
  
  @Override
  public final boolean supportsWeightMeasurement(GBDevice device)
  {
    return true;
  }
}
