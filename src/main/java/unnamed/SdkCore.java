/*
 * Builds the recorder at construction. It reads the app identity and device features, registers
 * the sensor listener for each available sensor, hooks the Application's activity lifecycle and
 * configuration callbacks, and starts the segment thread, posting message 1 last. Touch and key
 * input arrives through dispatchTouchEvent and dispatchKeyEvent on the caller's thread and is
 * written into SdkState's ring buffers, which SegmentHandler reads later by time window. Lifecycle
 * events are stored as codes 1 to 7, and each configuration change adds a resolution sample and an
 * orientation sample.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.gson.Gson;
import com.quago.mobile.sdk.QuagoSettings;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * The recorder: it fills the buffers from the app's input, lifecycle, configuration and sensors,
 * and runs SegmentHandler on its own thread. The app posts the message codes to handler.
 */
public final class SdkCore
  implements Application.ActivityLifecycleCallbacks, ComponentCallbacks
{
  public static final Logger LOG = new Logger();

  public final QuagoSettings settings;
  public final SdkState state;
  public final MetaData metaData = new MetaData();
  public final Capability[] capabilities;
  public final SensorCollector sensorCollector;
  public final NetworkModule networkModule;
  public final IdProvider idProvider = new IdProvider();
  public final RootDetector rootDetector = new RootDetector();
  public final Context environmentSource;
  public final Gson json = new Gson();
  /**
   * Weak, so this field does not keep the Application reachable. environmentSource holds a strong
   * reference to the same object.
   */
  public final WeakReference<Application> applicationRef;
  public final String deviceId;
  public final String appName;
  public String appVersion;
  public long appBuild;
  /** Wall-clock time minus uptime when the recorder started. */
  public final long clockOffset = System.currentTimeMillis() - SystemClock.uptimeMillis();
  public long clockDrift;
  public volatile boolean running = true;
  public Segment segment;
  public Segment trackingSegment;
  public int segmentCount;
  public boolean maxSegmentsReached;
  public boolean maxTrackingReached;
  public final SegmentHandler handler;

  public SdkCore(Application application, QuagoSettings settings)
  {
    this.settings = settings;
    state = new SdkState(settings);
    applicationRef = new WeakReference<>(application);
    environmentSource = application;
    // The Settings.Secure ANDROID_ID string identifies the device in each payload.
    deviceId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
    PackageManager packageManager = application.getPackageManager();
    appName = String.valueOf(application.getApplicationInfo().loadLabel(packageManager));
    // If the package is not found, appVersion stays null and appBuild stays 0, and construction
    // continues.
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
      appVersion = packageInfo.versionName;
      // getLongVersionCode requires API level 28 or higher.
      appBuild = packageInfo.getLongVersionCode();
    } catch (PackageManager.NameNotFoundException e) {
      LOG.exception("SdkCore", e);
    }
    // Keeps only the Capability values the device reports, in enum order.
    capabilities = Arrays.stream(Capability.values())
        .filter(capability -> packageManager.hasSystemFeature(capability.feature))
        .toArray(Capability[]::new);
    SensorManager sensorManager = application.getSystemService(SensorManager.class);
    sensorCollector = new SensorCollector(sensorManager, state);
    // Registers only the sensors that SensorCollector found, each at SENSOR_DELAY_GAME. No Handler
    // is given, so readings are delivered on the main thread.
    for (Sensor sensor : sensorCollector.availableSensors) {
      sensorManager.registerListener(sensorCollector, sensor, SensorManager.SENSOR_DELAY_GAME);
    }
    // The server URL may be null when only a callback is used, and the network thread still
    // starts.
    networkModule = new NetworkModule(settings.getServerUrl());
    application.registerActivityLifecycleCallbacks(this);
    application.registerComponentCallbacks(this);
    HandlerThread thread = new HandlerThread("QuagoSegments");
    thread.start();
    handler = new SegmentHandler(thread.getLooper(), this);
    // Queued last, after every field, handler included, has been set.
    handler.sendEmptyMessage(1);
  }

  /** Called from the Activity's dispatchTouchEvent: one record per pointer of a recorded action. */
  public void dispatchTouchEvent(MotionEvent event)
  {
    // Records only the masked actions that SensorType.BY_ID holds as keys; any other action is
    // dropped.
    int action = event.getActionMasked();
    if (!SensorType.BY_ID.containsKey(action)) {
      return;
    }
    // Writes one slot per pointer: a two-finger move writes two records that share timestamp,
    // type, device and source but differ in tool type, pointer id, x and y.
    for (int i = 0; i < event.getPointerCount(); i++) {
      // Copied into an effectively final local so that the lambda can capture it.
      int pointer = i;
      // The slot is a reused record, so every field is set on each write to replace whatever the
      // older record left there.
      state.motionBuffer.write(touch -> {
        touch.timestamp = event.getEventTime();
        touch.type = action;
        touch.deviceId = event.getDeviceId();
        touch.source = event.getSource();
        touch.toolType = event.getToolType(pointer);
        touch.pointerId = event.getPointerId(pointer);
        touch.x = event.getX(pointer);
        touch.y = event.getY(pointer);
      });
    }
  }

  /** Called from the Activity's dispatchKeyEvent. */
  public void dispatchKeyEvent(KeyEvent event)
  {
    // Writes one record per call, with no filter on action, so a press and its release become two
    // records.
    state.keyBuffer.write(key -> {
      key.timestamp = event.getEventTime();
      key.deviceId = event.getDeviceId();
      key.source = event.getSource();
      key.keyCode = event.getKeyCode();
      key.action = event.getAction();
    });
  }

  /**
   * Lifecycle codes are: created 1, started 2, resumed 3, paused 4, stopped 5, save state 6,
   * destroyed 7. Each is written as a one-value Sample stamped with uptime, for every Activity of
   * the Application.
   */
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState)
  {
    Sample.record(state.lifecycleBuffer, 1);
  }

  @Override
  public void onActivityStarted(Activity activity)
  {
    Sample.record(state.lifecycleBuffer, 2);
  }

  @Override
  public void onActivityResumed(Activity activity)
  {
    Sample.record(state.lifecycleBuffer, 3);
  }

  @Override
  public void onActivityPaused(Activity activity)
  {
    Sample.record(state.lifecycleBuffer, 4);
  }

  @Override
  public void onActivityStopped(Activity activity)
  {
    Sample.record(state.lifecycleBuffer, 5);
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState)
  {
    Sample.record(state.lifecycleBuffer, 6);
  }

  @Override
  public void onActivityDestroyed(Activity activity)
  {
    Sample.record(state.lifecycleBuffer, 7);
  }

  /**
   * Each change writes a resolution sample of width and height in dp, then an orientation sample.
   * For example, turning to landscape might add [731, 411] and [2].
   */
  @Override
  public void onConfigurationChanged(Configuration configuration)
  {
    Sample.record(state.resolutionBuffer, configuration.screenWidthDp, configuration.screenHeightDp);
    Sample.record(state.orientationBuffer, configuration.orientation);
  }

  /**
   * Low-memory signals are not recorded.
   */
  @Override
  public void onLowMemory()
  {
  }
}
