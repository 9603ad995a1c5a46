package unnamed;

import java.util.List;

/** What a segment tells of the device: its profile, its security and the input devices used. */
public final class MetaData
{
  public static final class DeviceSecurity
  {
    public boolean rooted;
  }

  public final DeviceProfile deviceProfile;
  public final DeviceSecurity deviceSecurity;
  public final List<InputDeviceInfo> devices;
  /** Rows of id, source, tool type and count. */
  public final List<Integer[]> motionDeviceStats;
  /** Rows of id, source and count. */
  public final List<Integer[]> keyDeviceStats;

  public MetaData()
  {
    this(new DeviceProfile(), new DeviceSecurity(), null, null, null);
  }

  /** A copy of base with the input devices of one segment added. */
  public MetaData(MetaData base, List<InputDeviceInfo> devices, List<Integer[]> motionDeviceStats,
      List<Integer[]> keyDeviceStats)
  {
    this(base.deviceProfile, base.deviceSecurity, devices, motionDeviceStats, keyDeviceStats);
  }

  private MetaData(DeviceProfile deviceProfile, DeviceSecurity deviceSecurity, List<InputDeviceInfo> devices,
      List<Integer[]> motionDeviceStats, List<Integer[]> keyDeviceStats)
  {
    this.deviceProfile = deviceProfile;
    this.deviceSecurity = deviceSecurity;
    this.devices = devices;
    this.motionDeviceStats = motionDeviceStats;
    this.keyDeviceStats = keyDeviceStats;
  }
}
