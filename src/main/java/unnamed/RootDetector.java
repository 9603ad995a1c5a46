package unnamed;

import android.os.Build;

import java.io.File;

public final class RootDetector
{
  private static final String[] SU_PATHS = {
      "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su",
      "/data/local/bin/su", "/data/local/su", "/su/bin/su"};

  /** An su binary in the usual places, or a build signed with test-keys. */
  public boolean isRooted()
  {
    String tags = Build.TAGS;
    if (tags != null && tags.contains("test-keys")) {
      return true;
    }
    for (String path : SU_PATHS) {
      if (new File(path).exists()) {
        return true;
      }
    }
    return false;
  }
}
