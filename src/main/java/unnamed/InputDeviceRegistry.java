package unnamed;

import android.view.InputDevice;

/** Looks input devices up in the system. */
public final class InputDeviceRegistry
{
  /** Null when the system knows no such device. */
  public InputDeviceInfo find(int deviceId)
  {
    InputDevice device = InputDevice.getDevice(deviceId);
    return device == null ? null : new InputDeviceInfo(device);
  }
}
