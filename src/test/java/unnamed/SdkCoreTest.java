/*
 * Exercises SdkCore end to end under Robolectric. Each test builds it with settings whose callback
 * parses the summary and the segment into sent, posts message codes to its handler, feeds touches
 * and keys, and checks what was sent. As the tests use them, 5 begins and 6 ends a plain segment,
 * and 7 and 9 begin and end tracking. 10, 12 and 13 set a key-value pair, the user id and the
 * additional id. 11 releases the recorder, and 14 begins a segment that gets the device image.
 * Time moves only through later() or idleFor, so recorded offsets are exact.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quago.mobile.sdk.QuagoSettings;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import server.CollectionServer;

/** The recorder as an app runs it: SdkCore fed with input, its handler sent message codes. */
@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest
{
  private final Application app = RuntimeEnvironment.getApplication();
  /** Each ended segment as the callback received it: summary, then segment. */
  private final List<JsonObject[]> sent = new CopyOnWriteArrayList<>();
  private SdkCore sdk;

  private void start(QuagoSettings settings)
  {
    sdk = new SdkCore(app, settings);
    // Idling lets the work SdkCore queued while being built, such as collecting the profile,
    // finish before the test reads it.
    idle();
  }

  private QuagoSettings settings()
  {
    // Parsing at the callback lets the helpers below read fields straight from the stored pairs.
    return new QuagoSettings("token-1").setCallback((summary, segment) -> sent.add(new JsonObject[]{
        JsonParser.parseString(summary).getAsJsonObject(), JsonParser.parseString(segment).getAsJsonObject()}));
  }

  private void post(int what, Object obj)
  {
    // Message.obtain sets the target handler, the code and the payload. Idling afterwards runs the
    // handler before the next step.
    sdk.handler.sendMessage(Message.obtain(sdk.handler, what, obj));
    idle();
  }

  private void idle()
  {
    shadowOf(sdk.handler.getLooper()).idle();
  }

  private static void later(long millis)
  {
    // Moves uptime forward, so later events are stamped that many ms after earlier ones.
    ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
  }

  private Segment segment(String name)
  {
    // Each call takes a fresh id and a snapshot of the environment at that moment.
    return new Segment(name, null, sdk.idProvider.next(), sdk.metaData, new EnvironmentSnapshot(sdk.environmentSource));
  }

  private void touch(int action, float x, float y)
  {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are both now, and meta state is 0.
    sdk.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /** One field of every sent segment (part 0 the summary, 1 the segment), joined by commas. */
  private String sentField(int part, String field)
  {
    List<String> cells = new ArrayList<>();
    for (JsonObject[] segment : sent) {
      // For example, segments named a and b give "a,b".
      cells.add(segment[part].get(field).getAsString());
    }
    return String.join(",", cells);
  }

  /** One field of each record in a list of the segment, newest first. */
  private static String column(JsonObject segment, String list, String field)
  {
    List<String> cells = new ArrayList<>();
    for (JsonElement record : segment.getAsJsonArray(list)) {
      // toString keeps the JSON form, so numbers print as 29 and arrays as [3.0].
      cells.add(record.getAsJsonObject().get(field).toString());
    }
    return String.join(",", cells);
  }

  @Test
  public void initializeChecksRootCollectsTheProfileAndDecidesTheImageOnce()
  {
    // With these build values, the assertions below expect a rooted device, flags of 1 and an
    // image.
    ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64");
    ShadowBuild.setTags("test-keys");
    start(settings());
    DeviceProfile profile = sdk.metaData.deviceProfile;
    assertTrue(sdk.metaData.deviceSecurity.rooted);
    assertEquals(Build.MODEL, profile.model);
    assertEquals(1, profile.flags);
    // Bytes 1 to 3 of a PNG signature spell PNG, so this checks that the decoded image is a PNG.
    assertEquals("PNG", new String(Base64.decode(profile.image, 0), 1, 3));
    assertTrue(app.getSharedPreferences("Quago_temp_shared_preferences", 0).getBoolean("image_checked", false));

    // A second SdkCore on the same app finds the stored preference and leaves image null, so the
    // image is taken only once.
    sdk = new SdkCore(app, settings());
    idle();
    assertNull(sdk.metaData.deviceProfile.image);
  }

  @Test
  public void plainSegmentSendsWhatWasRecordedInsideItRelativeToItsStart()
  {
    start(settings());
    touch(MotionEvent.ACTION_DOWN, 1, 1);
    later(100);
    // The touch before this begin must not appear in the output below.
    post(5, segment("checkout"));
    long start = SystemClock.uptimeMillis();
    later(100);
    touch(MotionEvent.ACTION_DOWN, 10, 20);
    // Stamped 100 ms after the start, the same time as the DOWN touch.
    sdk.dispatchKeyEvent(new KeyEvent(start + 100, start + 100, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0));
    // created, started and resumed, as lifecycle samples between the two touches
    Robolectric.buildActivity(Activity.class).setup();
    later(100);
    // Read from the clock rather than assumed, and expected as the first motion timestamp.
    long up = SystemClock.uptimeMillis() - start;
    touch(MotionEvent.ACTION_UP, 10, 20);
    later(100);
    post(6, null);

    assertEquals("checkout", sentField(0, "seg_name"));
    // Mode 2 marks a plain segment, and end reason 1 marks one ended by code 6.
    assertEquals("2", sentField(0, "mode"));
    assertEquals("1", sentField(1, "end_reason"));
    JsonObject segment = sent.get(0)[1];
    // Lists come newest first: UP at offset up, then DOWN at 100. Types 1 and 0 are the UP and
    // DOWN ids.
    assertEquals(up + ",100", column(segment, "motion_events", "timestamp"));
    assertEquals("1,0", column(segment, "motion_events", "type"));
    assertEquals("100", column(segment, "key_events", "timestamp"));
    assertEquals("29", column(segment, "key_events", "keyCode"));
    // Newest first: resumed, started, created.
    assertEquals("[3.0],[2.0],[1.0]", column(segment, "lifecycle_events", "values"));
  }

  @Test
  public void beginWithTheImageHandsItToThatSegmentOnly()
  {
    ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64");
    start(settings());
    String image = sdk.metaData.deviceProfile.image;
    Segment first = segment("first");
    Segment second = segment("second");
    // The first segment begun with code 14 gets the image under "image"; the second gets an empty
    // map but still becomes the active segment.
    post(14, first);
    post(14, second);
    assertEquals(Map.of("image", image), first.keyValues);
    assertEquals(Map.of(), second.keyValues);
    assertEquals(second, sdk.segment);
  }

  @Test
  public void trackingBeginsRollsOverOnAmountAndDurationAndEnds()
  {
    start(settings().setTracking(1000, 5000, 3));
    post(7, segment("track"));
    touch(MotionEvent.ACTION_DOWN, 1, 1);
    touch(MotionEvent.ACTION_MOVE, 2, 2);
    touch(MotionEvent.ACTION_UP, 2, 2);
    // idleFor advances the clock and runs the messages that fall due, which is how the timed
    // rollovers here are reached.
    shadowOf(sdk.handler.getLooper()).idleFor(Duration.ofMillis(1000));
    shadowOf(sdk.handler.getLooper()).idleFor(Duration.ofMillis(5000));
    post(9, null);

    // The first segment ends with reason 3 after the three touches, the second with reason 4 after
    // the idling, and the last with reason 1 on code 9.
    assertEquals("3,4,1", sentField(1, "end_reason"));
    assertEquals("1,1,1", sentField(0, "mode"));
    assertEquals("1,2,3", sentField(0, "seg_count"));
    assertEquals("track,track,track", sentField(0, "seg_name"));
    // Code 9 leaves no tracking segment behind.
    assertNull(sdk.trackingSegment);
  }

  @Test
  public void annotationsGoToTheActiveSegmentAndAreRefusedWithoutOne()
  {
    start(settings());
    post(5, segment("profile"));
    post(10, new String[]{"plan", "gold"});
    post(12, "user-7");
    post(13, "extra-9");
    post(6, null);
    // Sent after the end, so with no active segment it is refused and logged, and is absent from
    // key_values.
    post(10, new String[]{"late", "value"});

    assertEquals("user-7", sentField(0, "user_id"));
    assertEquals("extra-9", sentField(0, "additional_id"));
    assertEquals("[[\"plan\",\"gold\"]]", sent.get(0)[1].get("key_values").toString());
    assertTrue(ShadowLog.getLogsForTag("Handler").stream()
        .anyMatch(log -> log.msg.equals("setKeyValue() ignored due to not having an active Segment.")));
  }

  @Test
  public void theLimitEndsTheLastSegmentWithReasonTwoAndStopsLaterBegins()
  {
    // With a limit of 2, beginning b ends a with reason 1. Beginning c ends b with reason 2. c and
    // d never start, so no segment is left active.
    start(settings().setMaxSegments(2));
    post(5, segment("a"));
    post(5, segment("b"));
    post(5, segment("c"));
    post(5, segment("d"));

    assertEquals("a,b", sentField(0, "seg_name"));
    assertEquals("1,2", sentField(1, "end_reason"));
    assertNull(sdk.segment);
  }

  @Test
  public void releaseDropsEveryLaterMessage()
  {
    start(settings());
    post(5, segment("a"));
    // After code 11, the end below is dropped, nothing is sent and a stays the active segment.
    post(11, null);
    post(6, null);

    assertEquals(0, sent.size());
    assertEquals("a", sdk.segment.name);
  }

  @Test
  public void withNoCallbackTheSegmentReachesTheCollectionServer() throws IOException
  {
    // Port 0 lets the system pick a free port, read back through getAddress.
    HttpServer server = CollectionServer.start(0);
    try {
      // No callback is set, so the ended segment is sent to this server.
      start(new QuagoSettings("token-1").setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
      post(5, segment("offline"));
      post(6, null);
      shadowOf(sdk.networkModule.handler.getLooper()).idle();
    } finally {
      server.stop(0);
    }
    // received is static, so index 0 holds this test's only request.
    JsonObject segment = JsonParser.parseString(CollectionServer.received.get(0)).getAsJsonObject();
    assertEquals("offline", segment.get("seg_name").getAsString());
    assertEquals("token-1", segment.get("app_token").getAsString());
  }

  @Test
  public void motionWindowKeepsTheOldestOfRepeatsAndBoundsTheSamples()
  {
    start(settings());
    post(5, segment("window"));
    later(100);
    // Written straight into the lifecycle buffer at 100 ms, before the first touch.
    Sample.record(sdk.state.lifecycleBuffer, 1);
    later(100);
    touch(MotionEvent.ACTION_DOWN, 5, 5);
    later(100);
    touch(MotionEvent.ACTION_MOVE, 6, 6);
    Sample.record(sdk.state.lifecycleBuffer, 2);
    later(100);
    // Same place as the move at 300, so only the older of the two is kept.
    touch(MotionEvent.ACTION_MOVE, 6, 6);
    later(100);
    touch(MotionEvent.ACTION_UP, 6, 6);
    later(100);
    Sample.record(sdk.state.lifecycleBuffer, 3);
    long now = SystemClock.uptimeMillis();
    sdk.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
    later(100);
    post(6, null);

    JsonObject segment = sent.get(0)[1];
    // Touches fall at 200, 300, 400 and 500 ms, and the repeat at 400 is dropped. Lifecycle
    // samples at 100 and 600 lie outside the span from 200 to 500, so only the one at 300 remains.
    // The key at 600 is still kept.
    assertEquals("500,300,200", column(segment, "motion_events", "timestamp"));
    assertEquals("[2.0]", column(segment, "lifecycle_events", "values"));
    assertEquals("600", column(segment, "key_events", "timestamp"));
  }

  @Test
  public void theSegmentCountIsSharedByPlainAndTrackingSegments()
  {
    // Tracking and plain segments draw on one limit of 2, so the plain one is the second and
    // reaches it.
    start(settings().setMaxSegments(2));
    post(7, segment("track"));
    post(5, segment("plain"));
    post(6, null);
    post(9, null);

    assertEquals("plain,track", sentField(0, "seg_name"));
    // The plain segment ends with reason 2 because it reached the limit, and tracking ends with
    // reason 1 on code 9.
    assertEquals("2,1", sentField(1, "end_reason"));
  }

  @Test
  public void endsWithoutASegmentSendNothing()
  {
    start(settings());
    // Codes 6 and 9 with nothing begun send nothing.
    post(6, null);
    post(9, null);

    assertEquals(0, sent.size());
  }
}
