package unnamed;

import android.os.Build;

/** The device's make and build, its emulator flags, and the device image not yet sent. */
public final class DeviceProfile
{
  public String manufacturer;
  public String brand;
  public String model;
  public String device;
  public String hardware;
  public int sdkLevel;
  public long flags;
  /** A Base64 PNG that waits for the next segment begun with code 14. */
  public String image;

  public void collect(DeviceDetector detector)
  {
    manufacturer = Build.MANUFACTURER;
    brand = Build.BRAND;
    model = Build.MODEL;
    device = Build.DEVICE;
    hardware = Build.HARDWARE;
    sdkLevel = Build.VERSION.SDK_INT;
    flags = detector.detect();
  }
}
