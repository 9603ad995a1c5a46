package unnamed;

import android.view.InputDevice;

/** The id, name and sources of an input device, as the segment's metadata lists them. */
public final class InputDeviceInfo
{
  public final int id;
  public final String name;
  public final int sources;

  public InputDeviceInfo(InputDevice device)
  {
    id = device.getId();
    name = device.getName();
    sources = device.getSources();
  }
}
