/*
 * Runs one recording session under Robolectric: SdkCore is built from the settings, an Activity
 * passes its input to it, and handler message codes drive it. Code 5 begins a segment named by the
 * segment property. Three touches and a key press follow, then codes 10 and 12 attach a key-value
 * pair and a user id, and code 6 ends the segment. The clock is advanced by hand so that events
 * get distinct times. The network handler's looper is idled last, so a send to serverUrl runs
 * before the test returns.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quago.mobile.sdk.QuagoSettings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Records one segment as an app would, as the README shows:
 * mvn -B -q test -Dtest=RecorderExample -Dsegment=NAME [-DserverUrl=http://127.0.0.1:PORT/].
 * Without serverUrl the callback prints the summary and segment JSON; with it the segment is sent
 * to that collection server.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderExample
{
  /** An app's Activity that hands its touches and keys to the recorder. */
  public static class RecordingActivity
    extends Activity
  {
    /**
     * Static because Robolectric builds the Activity itself; run() sets it before the build, or
     * each dispatch would throw on null.
     */
    static SdkCore sdk;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
      // The recorder sees each event before the normal dispatch handles it.
      sdk.dispatchTouchEvent(event);
      return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
      sdk.dispatchKeyEvent(event);
      return super.dispatchKeyEvent(event);
    }
  }

  @Test
  public void run()
  {
    QuagoSettings settings = new QuagoSettings("example-token");
    String serverUrl = System.getProperty("serverUrl");
    if (serverUrl == null) {
      settings.setCallback((summary, segment) -> System.out.println("summary: " + summary + "\nsegment: " + segment));
    } else {
      settings.setServerUrl(serverUrl);
    }
    SdkCore sdk = new SdkCore(RuntimeEnvironment.getApplication(), settings);
    // Must come before the Activity is built on the next line.
    RecordingActivity.sdk = sdk;
    Activity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
    post(sdk, 5, new Segment(System.getProperty("segment", "example"), null, sdk.idProvider.next(), sdk.metaData,
        new EnvironmentSnapshot(sdk.environmentSource)));
    int[] touches = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
    for (int i = 0; i < touches.length; i++) {
      // Each touch comes 50 ms after the one before. With i as 0, 1 and 2, the DOWN, MOVE and UP
      // touches land at (100,200), (110,205) and (120,210).
      ShadowSystemClock.advanceBy(Duration.ofMillis(50));
      long now = SystemClock.uptimeMillis();
      activity.dispatchTouchEvent(MotionEvent.obtain(now, now, touches[i], 100 + 10 * i, 200 + 5 * i, 0));
    }
    long now = SystemClock.uptimeMillis();
    activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H, 0));
    activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_H, 0));
    post(sdk, 10, new String[]{"screen", "login"});
    post(sdk, 12, "user-42");
    // Moves the end 50 ms past the last events, so they fall inside the segment.
    ShadowSystemClock.advanceBy(Duration.ofMillis(50));
    post(sdk, 6, null);
    // Sending runs on the network module's own looper, which must be idled or the request never
    // goes out before the test ends.
    shadowOf(sdk.networkModule.handler.getLooper()).idle();
  }

  private static void post(SdkCore sdk, int what, Object obj)
  {
    sdk.handler.sendMessage(Message.obtain(sdk.handler, what, obj));
    // Idling after each message finishes its handling before the caller's next step.
    shadowOf(sdk.handler.getLooper()).idle();
  }
}
