/*
 * Reads the last passive location, the active network, the operator name and the battery state
 * once, in the constructor. The boxed fields stay null when no location, active network or battery
 * broadcast is found, so readers must treat each of them as optional.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;

/** Where the device is, how it is connected and how charged, read when a segment is made. */
public final class EnvironmentSnapshot
{
  public Double latitude;
  public Double longitude;
  public String networkType;
  public String carrier;
  public Integer batteryLevel;
  public Boolean charging;

  public EnvironmentSnapshot(Context source)
  {
    // A missing location permission throws SecurityException. It is logged, latitude and longitude
    // stay null, and the network, carrier and battery values are still read.
    try {
      Location location = source.getSystemService(LocationManager.class)
          .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
      if (location != null) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
      }
    } catch (SecurityException e) {
      SdkCore.LOG.debug("Environment", "No location permission");
    }
    NetworkInfo network = source.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
    networkType = network == null ? null : network.getTypeName();
    carrier = source.getSystemService(TelephonyManager.class).getNetworkOperatorName();
    // Registering a null receiver for the sticky battery broadcast returns the last broadcast
    // without listening for further ones.
    Intent battery = source.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    if (battery != null) {
      // Scales the level to a percent with integer division: level 45 on scale 50 gives 45*100/50
      // = 90. A missing scale counts as 100.
      batteryLevel = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
          / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
      // Any nonzero plug type counts as charging.
      charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }
  }
}
