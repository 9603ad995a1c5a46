/*
 * Lists the device features a segment can report, each with its PackageManager feature string.
 * SdkCore keeps, in declaration order, only those for which hasSystemFeature returns true, so the
 * kept array follows the order here.
 */
package unnamed;

import android.content.pm.PackageManager;

/** Device features that a segment reports; SegmentHandler maps each to a bit. */
public enum Capability
{
  BLUETOOTH(PackageManager.FEATURE_BLUETOOTH),
  CAMERA(PackageManager.FEATURE_CAMERA),
  FINGERPRINT(PackageManager.FEATURE_FINGERPRINT),
  GPS(PackageManager.FEATURE_LOCATION_GPS),
  MICROPHONE(PackageManager.FEATURE_MICROPHONE),
  NFC(PackageManager.FEATURE_NFC),
  TELEPHONY(PackageManager.FEATURE_TELEPHONY),
  TOUCHSCREEN(PackageManager.FEATURE_TOUCHSCREEN),
  WIFI(PackageManager.FEATURE_WIFI),
  USB_HOST(PackageManager.FEATURE_USB_HOST);

  public final String feature;

  Capability(String feature)
  {
    this.feature = feature;
  }
}
