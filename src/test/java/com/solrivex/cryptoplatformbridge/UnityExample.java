package com.solrivex.cryptoplatformbridge;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part, as the README shows: mvn -B -q test -Dtest=UnityExample -DsiteKey=KEY -Daction=NAME.
 * The UnityPlayer stand-in prints each message that NativeMessageReceiver receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
  @Test
  public void run()
  {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    UnityRecaptchaPlugin plugin = UnityRecaptchaPlugin.INSTANCE;
    plugin.initializeRecaptchaClient(activity.getApplication(), activity, System.getProperty("siteKey", ""));
    shadowOf(getMainLooper()).idle();
    plugin.executeLoginAction(activity);
    plugin.executeSignUpAction(activity);
    plugin.executeCustomAction(activity, System.getProperty("action", ""));
    shadowOf(getMainLooper()).idle();
  }
}
