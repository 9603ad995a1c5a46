/*
 * Processes segment commands posted to a looper thread and turns finished segments into upload
 * payloads. handleMessage dispatches on the message code to begin, end or roll over named and
 * tracking segments, to set ids and key values, to release, and to run one-time device
 * initialization. All of that state lives on the shared core held in sdk. Whenever a segment ends,
 * sendSegment collects the buffered events between its start and end uptime, rebases them to the
 * start and adds app, device and segment fields. The result goes either to a settings callback as
 * JSON or, gzipped and Base64-encoded, to the network module's handler. Tracking relies on a
 * self-rescheduling check message that ends a segment by duration or motion amount and starts the
 * next one at once.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;

import com.quago.mobile.sdk.QuagoSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class SegmentHandler
  extends Handler
{
  /**
   * Shared core whose segment, tracking segment, counters, flags, settings and buffers every
   * message reads and changes; the handler keeps no other state, and handleMessage returns at once
   * if this is null.
   */
  public final SdkCore sdk;
  
  /**
   * Every message, including the tracking checks this handler posts to itself, is processed in
   * order on the thread of the given looper.
   */
  public SegmentHandler(Looper looper, SdkCore sdkCore)
  {
    super(looper);
    sdk = sdkCore;
  }
  
  /**
   * Stamps the segment's end times, gathers events recorded between its start uptime and endUptime
   * from the shared buffers, rebases them to the segment start and fills one payload with app,
   * device and segment fields. endReason and mode are copied into the payload unchanged;
   * handleMessage passes mode 2 for named segments and 1 for tracking segments.
   */
  public final void sendSegment(Segment segment, long endTime, long endUptime, int endReason, int mode)
  {
    // End times are written on the segment first because SegmentTiming below reads them back from
    // the segment, not from the parameters.
    segment.endTime = endTime;
    segment.endUptime = endUptime;
    SdkState state = sdk.state;
    long startUptime = segment.startUptime;
    QuagoSettings settings = state.settings;

    // Every list is created up front, so the later query, append and rebase calls always have a
    // target even when nothing matches.
    SegmentPayload segmentPayload = new SegmentPayload();
    segmentPayload.lifecycleEvents = new LinkedList<>();
    segmentPayload.motionEvents = new LinkedList<>();
    segmentPayload.keyEvents = new LinkedList<>();
    segmentPayload.accelerometerEvents = new LinkedList<>();
    segmentPayload.magnetometerEvents = new LinkedList<>();
    segmentPayload.gyroscopeEvents = new LinkedList<>();
    segmentPayload.lightEvents = new LinkedList<>();
    segmentPayload.pressureEvents = new LinkedList<>();
    segmentPayload.proximityEvents = new LinkedList<>();
    segmentPayload.temperatureEvents = new LinkedList<>();
    segmentPayload.stepEvents = new LinkedList<>();
    segmentPayload.rotationEvents = new LinkedList<>();
    segmentPayload.resolutionEvents = new LinkedList<>();
    segmentPayload.orientationEvents = new LinkedList<>();

    // Motion events are picked from the ring buffer by hand here; the other buffers go through
    // querySensor with a window derived from what this step finds.
    SensorBuffer<SensorEvent> motionBuffer = state.motionBuffer;
    // A cap of 0 means no limit, as the condition inside the loop shows.
    int maxMotionEvents = settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.MOTION);
    LinkedList<SensorEvent> sensorEvents = new LinkedList<>();
    // A head of -1 means the buffer holds nothing yet; the motion list then stays empty and the
    // window falls back to the segment bounds.
    int bufferIndex = motionBuffer.head;
    if (bufferIndex != -1) {
      // Each slot is visited once: remaining counts down from the array length while bufferIndex
      // wraps, so a buffer of 4 slots with head 1 is read as slots 1, 0, 3, 2.
      int remaining = motionBuffer.entries.length;
      // One scratch event is reused for every slot; only events that pass the filter are copied
      // into a new object, so the list never holds the scratch instance.
      SensorEvent sensorEvent = new SensorEvent();
      // Ten maps, a primary and a secondary for each of the five motion kinds, are handed to
      // mergeMotionEvent; their contents persist across the whole walk.
      HashMap<Integer, SensorEvent> moveSecondary = new HashMap<>();
      HashMap<Integer, SensorEvent> movePrimary = new HashMap<>();
      HashMap<Integer, SensorEvent> downSecondary = new HashMap<>();
      HashMap<Integer, SensorEvent> downPrimary = new HashMap<>();
      HashMap<Integer, SensorEvent> outsideSecondary = new HashMap<>();
      HashMap<Integer, SensorEvent> outsidePrimary = new HashMap<>();
      HashMap<Integer, SensorEvent> upSecondary = new HashMap<>();
      HashMap<Integer, SensorEvent> upPrimary = new HashMap<>();
      HashMap<Integer, SensorEvent> cancelSecondary = new HashMap<>();
      HashMap<Integer, SensorEvent> cancelPrimary = new HashMap<>();
      int motionEventCount = 0;
      // walk the ring buffer backwards from its head, newest entry first
      for (; remaining > 0; remaining--) {
        // Copying under the entry's monitor keeps the copy consistent with any writer that locks
        // the same entry.
        synchronized (motionBuffer.entries[bufferIndex]) {
          motionBuffer.entries[bufferIndex].copyTo(sensorEvent);
        }
        long timestamp = sensorEvent.timestamp;
        // Both bounds are inclusive: a segment from 1000 to 5000 accepts events at 1000 and 5000
        // but not at 999 or 5001.
        if (timestamp >= startUptime && timestamp <= endUptime
            && (maxMotionEvents == 0 || motionEventCount < maxMotionEvents)) {
          SensorEvent clonedSensorEvent = new SensorEvent();
          sensorEvent.copyTo(clonedSensorEvent);
          // The raw type id is mapped through BY_ID; kinds other than the five named below reach
          // the default branch and are added without any merge step.
          SensorType sensorType = SensorType.BY_ID.get(sensorEvent.type);
          // Each kind picks its own pair of merge maps. Only MOVE passes true. mergeMotionEvent
          // returns the updated count.
          switch (sensorType) {
            case DOWN:
              motionEventCount = SegmentQuery.mergeMotionEvent(downPrimary, downSecondary, clonedSensorEvent,
                  sensorEvents, motionEventCount, false);
              break;
            case UP:
              motionEventCount = SegmentQuery.mergeMotionEvent(upPrimary, upSecondary, clonedSensorEvent,
                  sensorEvents, motionEventCount, false);
              break;
            case MOVE:
              motionEventCount = SegmentQuery.mergeMotionEvent(movePrimary, moveSecondary, clonedSensorEvent,
                  sensorEvents, motionEventCount, true);
              break;
            case CANCEL:
              motionEventCount = SegmentQuery.mergeMotionEvent(cancelPrimary, cancelSecondary, clonedSensorEvent,
                  sensorEvents, motionEventCount, false);
              break;
            case OUTSIDE:
              motionEventCount = SegmentQuery.mergeMotionEvent(outsidePrimary, outsideSecondary, clonedSensorEvent,
                  sensorEvents, motionEventCount, false);
              break;
            default:
              break;
          }
          // A down or outside event clears the move maps, so move merging never spans across one of
          // them.
          if (sensorType == SensorType.DOWN || sensorType == SensorType.OUTSIDE) {
            movePrimary.clear();
            moveSecondary.clear();
          }
          // Every accepted event is appended and counted whether or not a merge ran, so the cap is
          // checked against this running count at the next slot.
          sensorEvents.add(clonedSensorEvent);
          motionEventCount++;
        }
        // Wrapping from 0 to the last index continues the backward walk across the end of the
        // array.
        if (--bufferIndex < 0) {
          bufferIndex = motionBuffer.entries.length - 1;
        }
      }
      // Removes every null entry from the collected list, so the window bounds and device counters
      // below read only real events.
      sensorEvents.removeAll(Collections.singleton(null));
    }

    // the list is newest first: the last entry is the oldest one
    long windowStart;
    // With no motion events the window is the whole segment; otherwise it spans the oldest to the
    // newest motion event, e.g. motions at 4200 and 1300 give a window of 1300 to 4200.
    if (sensorEvents.isEmpty()) {
      windowStart = startUptime;
    } else {
      windowStart = sensorEvents.get(sensorEvents.size() - 1).timestamp;
    }
    long windowEnd;
    if (sensorEvents.isEmpty()) {
      windowEnd = endUptime;
    } else {
      windowEnd = sensorEvents.get(0).timestamp;
    }
    // Keys are queried from the window start up to the segment end, not the window end, so key
    // events after the last motion event still count.
    LinkedList<deviceInfo> keyEvents = SegmentQuery.queryKeys(state.keyBuffer, windowStart, endUptime,
        settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.KEYS));

    // Device metadata is best effort: an exception here is logged and the rest of the payload is
    // still built and sent.
    try {
      // Without a device registry the segment's own metadata is used unchanged.
      if (state.inputDeviceRegistry == null) {
        segmentPayload.metaData = segment.metaData;
      } else {
        // The first event from each device id creates its counter; later events from that id only
        // raise count.
        HashMap<Integer, TypeCounter> typeCounters = new HashMap<>();
        HashMap<Integer, EntryCounter> entryCounters = new HashMap<>();
        for (SensorEvent event : sensorEvents) {
          TypeCounter typeCounter = typeCounters.get(event.deviceId);
          if (typeCounter == null) {
            typeCounter = new TypeCounter(event);
            typeCounters.put(event.deviceId, typeCounter);
          }
          typeCounter.count++;
        }
        for (deviceInfo keyEvent : keyEvents) {
          EntryCounter entryCounter = entryCounters.get(keyEvent.deviceId);
          if (entryCounter == null) {
            entryCounter = new EntryCounter(keyEvent);
            entryCounters.put(keyEvent.deviceId, entryCounter);
          }
          entryCounter.count++;
        }
        LinkedList<InputDeviceInfo> devices = new LinkedList<>();
        LinkedList<Integer[]> motionDeviceStats = new LinkedList<>();
        LinkedList<Integer[]> keyDeviceStats = new LinkedList<>();
        // Each motion row holds device id, source, tool type and count in that order; devices the
        // registry cannot find are left out of the device list but still get a row.
        for (Map.Entry<Integer, TypeCounter> entry : typeCounters.entrySet()) {
          int deviceId = entry.getKey();
          InputDeviceInfo device = state.inputDeviceRegistry.find(deviceId);
          if (device != null) {
            devices.add(device);
          }
          TypeCounter typeCounter = entry.getValue();
          motionDeviceStats.add(new Integer[]{deviceId, typeCounter.source, typeCounter.toolType, typeCounter.count});
        }
        // Key rows hold device id, source and count, one column fewer than motion rows.
        for (Map.Entry<Integer, EntryCounter> entry : entryCounters.entrySet()) {
          int deviceId = entry.getKey();
          InputDeviceInfo device = state.inputDeviceRegistry.find(deviceId);
          if (device != null) {
            devices.add(device);
          }
          EntryCounter entryCounter = entry.getValue();
          keyDeviceStats.add(new Integer[]{deviceId, entryCounter.source, entryCounter.count});
        }
        segmentPayload.metaData = new MetaData(segment.metaData, devices, motionDeviceStats, keyDeviceStats);
      }
    } catch (Exception e) {
      SegmentQuery.LOG.exception("queryDataSegment-input_devices", e);
    }

    // Motion and key events go into the payload as already collected; only the buffers below are
    // filtered by the window.
    SegmentQuery.appendAll(sensorEvents, segmentPayload.motionEvents);
    SegmentQuery.appendAll(keyEvents, segmentPayload.keyEvents);
    // Sensor samples use the motion window, so a segment with motion only between 1300 and 4200
    // reports sensors from just that span even if the segment runs longer.
    SegmentQuery.querySensor(state.accelerometerBuffer, segmentPayload.accelerometerEvents, windowStart, windowEnd,
        settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.ACCELEROMETER));
    // Every sensor besides accelerometer, resolution and lifecycle shares this one cap.
    QuagoSettings.QuagoQueryMaxCount otherSensors = QuagoSettings.QuagoQueryMaxCount.OTHER_SENSORS;
    SegmentQuery.querySensor(state.magnetometerBuffer, segmentPayload.magnetometerEvents, windowStart, windowEnd,
        settings.getQueryMaxCount(otherSensors));
    SegmentQuery.querySensor(state.gyroscopeBuffer, segmentPayload.gyroscopeEvents, windowStart, windowEnd,
        settings.getQueryMaxCount(otherSensors));
    SegmentQuery.querySensor(state.lightBuffer, segmentPayload.lightEvents, windowStart, windowEnd,
        settings.getQueryMaxCount(otherSensors));
    SegmentQuery.querySensor(state.pressureBuffer, segmentPayload.pressureEvents, windowStart, windowEnd,
        settings.getQueryMaxCount(otherSensors));
    SegmentQuery.querySensor(state.proximityBuffer, segmentPayload.proximityEvents, windowStart, windowEnd,
        settings.getQueryMaxCount(otherSensors));
    SegmentQuery.querySensor(state.temperatureBuffer, segmentPayload.temperatureEvents, windowStart, windowEnd,
        settings.getQueryMaxCount(otherSensors));
    SegmentQuery.querySensor(state.stepBuffer, segmentPayload.stepEvents, windowStart, windowEnd,
        settings.getQueryMaxCount(otherSensors));
    SegmentQuery.querySensor(state.rotationBuffer, segmentPayload.rotationEvents, windowStart, windowEnd,
        settings.getQueryMaxCount(otherSensors));
    // Resolution alone starts at the segment start instead of the window start, so a resolution
    // change before the first motion event is still reported.
    SegmentQuery.querySensor(state.resolutionBuffer, segmentPayload.resolutionEvents, startUptime, windowEnd,
        settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.RESOLUTION));
    SegmentQuery.querySensor(state.lifecycleBuffer, segmentPayload.lifecycleEvents, windowStart, windowEnd,
        settings.getQueryMaxCount(QuagoSettings.QuagoQueryMaxCount.LIFECYCLE));
    SegmentQuery.querySensor(state.orientationBuffer, segmentPayload.orientationEvents, windowStart, windowEnd,
        settings.getQueryMaxCount(otherSensors));

    // make all timestamps relative to the segment start
    SegmentQuery.rebaseEvents(startUptime, segmentPayload.motionEvents);
    SegmentQuery.rebaseEvents(startUptime, segmentPayload.keyEvents);
    // Lifecycle and sensor lists go through rebaseSamples while the motion and key lists use
    // rebaseEvents, matching their element types.
    SegmentQuery.rebaseSamples(startUptime, segmentPayload.lifecycleEvents);
    SegmentQuery.rebaseSamples(startUptime, segmentPayload.accelerometerEvents);
    SegmentQuery.rebaseSamples(startUptime, segmentPayload.magnetometerEvents);
    SegmentQuery.rebaseSamples(startUptime, segmentPayload.gyroscopeEvents);
    SegmentQuery.rebaseSamples(startUptime, segmentPayload.lightEvents);
    SegmentQuery.rebaseSamples(startUptime, segmentPayload.pressureEvents);
    SegmentQuery.rebaseSamples(startUptime, segmentPayload.proximityEvents);
    SegmentQuery.rebaseSamples(startUptime, segmentPayload.temperatureEvents);
    SegmentQuery.rebaseSamples(startUptime, segmentPayload.stepEvents);
    SegmentQuery.rebaseSamples(startUptime, segmentPayload.rotationEvents);
    SegmentQuery.rebaseSamples(startUptime, segmentPayload.resolutionEvents);
    SegmentQuery.rebaseSamples(startUptime, segmentPayload.orientationEvents);

    // App and SDK fields come from the core and its settings rather than from the segment.
    segmentPayload.appToken = sdk.settings.getAppToken();
    segmentPayload.deviceId = sdk.deviceId;
    segmentPayload.appName = sdk.appName;
    segmentPayload.appVersion = sdk.appVersion;
    segmentPayload.appBuild = String.valueOf(sdk.appBuild);
    segmentPayload.sdkVersion = "1.9.2";
    segmentPayload.wrapper = sdk.settings.getWrapper();
    segmentPayload.wrapperVersion = sdk.settings.getWrapperVersion();
    segmentPayload.endReason = endReason;
    segmentPayload.mode = mode;
    segmentPayload.flavor = sdk.settings.getFlavor().value;

    Capability[] capabilities = sdk.capabilities;
    if (capabilities != null) {
      // The slot that each capability sets decides its bit. With no capabilities the field stays
      // unset.
      boolean[] flags = new boolean[10];
      for (int i = 0; i < capabilities.length; i++) {
        switch (capabilities[i]) {
          case BLUETOOTH:
            flags[5] = true;
            break;
          case CAMERA:
            flags[9] = true;
            break;
          case FINGERPRINT:
            flags[8] = true;
            break;
          case GPS:
            flags[7] = true;
            break;
          case MICROPHONE:
            flags[3] = true;
            break;
          case NFC:
            flags[6] = true;
            break;
          case TELEPHONY:
            flags[4] = true;
            break;
          case TOUCHSCREEN:
            flags[1] = true;
            break;
          case WIFI:
            flags[2] = true;
            break;
          case USB_HOST:
            flags[0] = true;
            break;
          default:
            break;
        }
      }
      // Utils.toBitmask turns the ten slots into the stored value, so moving a capability to
      // another slot changes the value sent.
      segmentPayload.capabilityFlags = Utils.toBitmask(flags);
    }

    // Sensor flags are written only when a collector exists and has a sensor list; each of nine
    // known sensor types sets its own slot and other types are ignored.
    SensorCollector sensorCollector = sdk.sensorCollector;
    if (sensorCollector != null) {
      List<Sensor> availableSensors = sensorCollector.availableSensors;
      if (availableSensors != null) {
        boolean[] flags = new boolean[9];
        for (Sensor sensor : availableSensors) {
          switch (sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
              flags[8] = true;
              break;
            case Sensor.TYPE_MAGNETIC_FIELD:
              flags[7] = true;
              break;
            case Sensor.TYPE_GYROSCOPE:
              flags[6] = true;
              break;
            case Sensor.TYPE_LIGHT:
              flags[5] = true;
              break;
            case Sensor.TYPE_PRESSURE:
              flags[4] = true;
              break;
            case Sensor.TYPE_PROXIMITY:
              flags[3] = true;
              break;
            case Sensor.TYPE_AMBIENT_TEMPERATURE:
              flags[1] = true;
              break;
            case Sensor.TYPE_STEP_DETECTOR:
              flags[2] = true;
              break;
            case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
              flags[0] = true;
              break;
            default:
              break;
          }
        }
        segmentPayload.sensorFlags = Utils.toBitmask(flags);
      }
    }

    segmentPayload.segmentName = segment.name;
    segmentPayload.segmentId = segment.segmentId;
    segmentPayload.userId = segment.userId;
    segmentPayload.additionalId = segment.additionalId;
    segmentPayload.segmentCount = segment.index;
    // Key values are copied as two-element key and value arrays in the map's iteration order.
    segmentPayload.keyValues = new ArrayList<>();
    for (Map.Entry<String, String> entry : segment.keyValues.entrySet()) {
      segmentPayload.keyValues.add(new String[]{entry.getKey(), entry.getValue()});
    }
    // Timing carries both the wall-clock and uptime bounds plus the core's clock offset and drift.
    segmentPayload.timing = new SegmentTiming(segment.startTime, segment.endTime, segment.startUptime,
        segment.endUptime, sdk.clockOffset, sdk.clockDrift);
    // Location, network, carrier and battery are copied only when the segment captured an
    // environment snapshot; otherwise those fields stay unset.
    EnvironmentSnapshot environment = segment.environment;
    if (environment != null) {
      segmentPayload.location = new GeoPoint(environment.latitude, environment.longitude);
      segmentPayload.networkType = environment.networkType;
      segmentPayload.carrier = environment.carrier;
      segmentPayload.batteryLevel = environment.batteryLevel;
      segmentPayload.charging = environment.charging;
    }

    // A configured callback replaces the network upload: it receives a short summary and the full
    // payload as JSON strings, and the method returns without sending anything.
    if (sdk.settings.getCallback() != null) {
      try {
        HashMap<String, Object> summary = new HashMap<>();
        summary.put("app_token", segmentPayload.appToken);
        summary.put("platform", 1);
        summary.put("seg_name", segmentPayload.segmentName);
        summary.put("seg_count", segmentPayload.segmentCount);
        summary.put("user_id", segmentPayload.userId);
        summary.put("additional_id", segmentPayload.additionalId);
        summary.put("sdk_version_name", segmentPayload.sdkVersion);
        summary.put("mode", segmentPayload.mode);
        sdk.settings.getCallback().onJsonSegment(sdk.json.toJson(summary), sdk.json.toJson(segmentPayload.toMap()));
      } catch (Exception e) {
        SdkCore.LOG.exception("handleSegmentChange_json_sendoff", e);
      }
      return;
    }

    try {
      // Without a network module the finished payload is dropped after logging.
      if (sdk.networkModule == null) {
        SdkCore.LOG.error("handleSegmentChange_server_sendoff", "quagoNetworkModule is null");
        return;
      }
      HashMap<String, Object> request = new HashMap<>();
      request.put("app_token", segmentPayload.appToken);
      // Only the PRODUCTION flavor maps to prod; every other flavor is sent as stage.
      request.put("env", segmentPayload.flavor == QuagoSettings.QuagoFlavor.PRODUCTION.value ? "prod" : "stage");
      request.put("sdk_version", segmentPayload.sdkVersion);
      // getBytes without an argument uses the platform default charset.
      byte[] bytes = sdk.json.toJson(segmentPayload.toMap()).getBytes();
      byte[] compressed;
      try {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so toByteArray must come after close or the
        // compressed data would be incomplete.
        OutputStream gzipStream = new GZIPOutputStream(stream);
        gzipStream.write(bytes);
        gzipStream.close();
        compressed = stream.toByteArray();
      } catch (IOException e) {
        // The IOException is rethrown unchecked so the outer catch logs it and nothing is sent.
        throw new RuntimeException(e);
      }
      // DEFAULT inserts line breaks. The image below uses NO_WRAP instead.
      request.put("payload", Base64.encodeToString(compressed, Base64.DEFAULT));
      NetworkModule networkModule = sdk.networkModule;
      String body = sdk.json.toJson(request);
      // The request carries the module's endpoint and the JSON body; the network module's handler
      // receives it as message 1, and the sending happens there.
      NetworkRequest networkRequest = new NetworkRequest(networkModule.endpoint, body);
      Handler networkHandler = networkModule.handler;
      networkHandler.sendMessage(Message.obtain(networkHandler, 1, networkRequest));
    } catch (Exception e) {
      SdkCore.LOG.exception("handleSegmentChange_server_sendoff", e);
    }
  }

  /**
   * Dispatches on msg.what: 1 runs initialization, 5 and 14 begin a named segment, 6 ends it, 7 to
   * 9 begin, check and end tracking, 10, 12 and 13 set key values and ids, and 11 releases. Other
   * codes are ignored, and exceptions are logged instead of leaving the looper.
   */
  @Override
  public final void handleMessage(Message msg) {
    try {
      // After release sets running to false, every later message is dropped here.
      if (sdk == null || !sdk.running) {
        return;
      }
      final QuagoSettings settings = sdk.settings;
      if (settings == null) {
        SdkCore.LOG.error("Handler", "Settings is null");
        return;
      }
      int what = msg.what;
      // Reason 2 marks the last segment the limit allows; an ordinary end switches it to 1.
      int endReason = 2;
      // Code 1 skips the switch and falls to the initialization block at the end of the method.
      if (what != 1) {
        switch (what) {
          // Begin does nothing here and continues into the shared begin code after the switch.
          case 5:
            // begin segment
            break;
          case 6: {
            // end segment
            if (sdk.segment == null) {
              SdkCore.LOG.info("Handler", "EndSegment called without an active segment.");
              return;
            }
            // A max of -1 disables the limit; with a max of 3, ending the segment with index 3
            // sends reason 2, while index 2 sends reason 1.
            if (settings.getMaxSegments() > -1 && sdk.settings.getMaxSegments() <= sdk.segment.index) {
              SdkCore.LOG.info("Handler", "Ending last segment");
            } else {
              SdkCore.LOG.info("Handler", "Segment ended.");
              endReason = 1;
            }
            // Named segments are sent with mode 2 and then cleared, so a second end message finds
            // no segment and only logs.
            sendSegment(sdk.segment, System.currentTimeMillis(), SystemClock.uptimeMillis(), endReason, 2);
            sdk.segment = null;
            return;
          }
          case 7: {
            // begin tracking
            if (sdk.maxTrackingReached) {
              SdkCore.LOG.info("Handler", "MaxTrackingSegment of %s reached!", settings.getMaxSegments());
              return;
            }
            if (sdk.trackingSegment != null) {
              SdkCore.LOG.warn("Handler", "beginTracking() was called while already tracking, ignoring call!");
              return;
            }
            Segment segment = (Segment) msg.obj;
            long currentTimeMillis = System.currentTimeMillis();
            long uptimeMillis = SystemClock.uptimeMillis();
            // Tracking and named segments raise the same segmentCount, so both kinds use up the
            // same maximum.
            sdk.segmentCount++;
            if (sdk.settings.getMaxSegments() > -1) {
              int maxSegments = sdk.settings.getMaxSegments();
              int segmentCount = sdk.segmentCount;
              // The limit is crossed one past max: with a max of 3, the begin that makes the count
              // 4 sets maxTrackingReached instead of starting, and the count stays at 4.
              if (maxSegments < segmentCount) {
                if (sdk.trackingSegment != null) {
                  SdkCore.LOG.info("Handler", "Ending Tracking last segment");
                  sendSegment(sdk.trackingSegment, System.currentTimeMillis(), SystemClock.uptimeMillis(), 2, 1);
                  sdk.trackingSegment = null;
                }
                SdkCore.LOG.info("Handler", "MaxTrackingSegment of %s reached!", sdk.settings.getMaxSegments());
                sdk.maxTrackingReached = true;
                return;
              }
              String userId = segment.userId;
              if (userId == null) {
                SdkCore.LOG.info("Handler", "Begin Tracking [%s/%s]", segmentCount, sdk.settings.getMaxSegments());
              } else {
                SdkCore.LOG.info("Handler", "Begin Tracking userId = %s [%s/%s]", userId, segmentCount,
                    sdk.settings.getMaxSegments());
              }
            } else {
              String userId = segment.userId;
              if (userId == null) {
                SdkCore.LOG.info("Handler", "Begin Tracking");
              } else {
                SdkCore.LOG.info("Handler", "Begin Tracking userId = %s", userId);
              }
            }
            // The segment gets its start times and the new count as index before it becomes the
            // tracking segment.
            segment.start(currentTimeMillis, uptimeMillis);
            segment.index = sdk.segmentCount;
            sdk.trackingSegment = segment;
            // Starts the periodic check; each check reschedules itself until message 9 removes it
            // or release clears the queue.
            sendMessageDelayed(Message.obtain(this, 8), sdk.settings.getAutoMotionIntervalMillis());
            return;
          }
          case 8: {
            // periodic check whether the tracking segment must be rolled over
            Logger log = SdkCore.LOG;
            log.verbose("Handler", "TRACKING_CHECK");
            if (sdk.trackingSegment == null) {
              return;
            }
            long currentTimeMillis = System.currentTimeMillis();
            long uptimeMillis = SystemClock.uptimeMillis();
            int trackingEndReason;
            // Duration is tested first: a segment older than the max duration ends with reason 4
            // even when enough motion also arrived, and only otherwise is motion counted, with
            // reason 3 once it reaches the amount.
            if (uptimeMillis - sdk.trackingSegment.startUptime >= sdk.settings.getAutoMaxDurationMillis()) {
              log.debug("Handler", "Tracking Condition met = Duration");
              trackingEndReason = 4;
            } else if (SegmentQuery.countMotionEvents(sdk.state.motionBuffer, sdk.trackingSegment.startUptime,
                uptimeMillis, sdk.settings.getAutoMotionAmount()) >= sdk.settings.getAutoMotionAmount()) {
              log.debug("Handler", "Tracking Condition met = Amount");
              trackingEndReason = 3;
            } else {
              trackingEndReason = 0;
            }
            // A rollover starts the next tracking segment with the same name and user but a new
            // id, the core's metadata and a fresh environment snapshot.
            if (trackingEndReason != 0) {
              sdk.segmentCount++;
              Segment tracking = sdk.trackingSegment;
              Segment next = new Segment(tracking.name, tracking.userId, sdk.idProvider.next(), sdk.metaData,
                  new EnvironmentSnapshot(sdk.environmentSource));
              next.start(currentTimeMillis, uptimeMillis);
              next.index = sdk.segmentCount;
              // The old segment ends and the new one starts at the same two clock readings, so no
              // gap lies between them.
              sendSegment(sdk.trackingSegment, currentTimeMillis, uptimeMillis, trackingEndReason, 1);
              sdk.trackingSegment = next;
            }
            // The check reschedules itself whether or not a rollover happened.
            sendMessageDelayed(Message.obtain(this, 8), sdk.settings.getAutoMotionIntervalMillis());
            return;
          }
          case 9: {
            // end tracking
            if (sdk.trackingSegment == null) {
              SdkCore.LOG.warn("Handler", "End Tracking called without an active tracking segment.");
              return;
            }
            // Pending checks are removed before sending, so none fires for the segment about to be
            // cleared.
            removeMessages(8);
            if (sdk.settings.getMaxSegments() > -1 && sdk.settings.getMaxSegments() <= sdk.trackingSegment.index) {
              SdkCore.LOG.info("Handler", "Ending last tracking segment");
            } else {
              SdkCore.LOG.info("Handler", "Segment tracking ended.");
              endReason = 1;
            }
            // Tracking segments are sent with mode 1 and then cleared.
            sendSegment(sdk.trackingSegment, System.currentTimeMillis(), SystemClock.uptimeMillis(), endReason, 1);
            sdk.trackingSegment = null;
            return;
          }
          // Key values go to both the named and the tracking segment when both are active; msg.obj
          // is read as a string array holding key then value.
          case 10: {
            Logger log = SdkCore.LOG;
            log.debug("Handler", "SET_KEY_VALUE");
            Segment segment = sdk.segment;
            boolean hasSegment = segment != null;
            boolean hasTracking = sdk.trackingSegment != null;
            if (!hasSegment && !hasTracking) {
              log.error("Handler", "setKeyValue() ignored due to not having an active Segment.");
              return;
            }
            String[] keyValue = (String[]) msg.obj;
            if (hasSegment) {
              segment.putKeyValue(keyValue[0], keyValue[1]);
              log.info("Handler", "KeyValues for Segment %s = [%s,%s]", String.valueOf(sdk.segment.getName()),
                  keyValue[0], keyValue[1]);
            }
            if (hasTracking) {
              sdk.trackingSegment.putKeyValue(keyValue[0], keyValue[1]);
              log.info("Handler", "KeyValues for Tracking Segment = [%s,%s]", keyValue[0], keyValue[1]);
            }
            return;
          }
          // running false makes every later message return early, and
          // removeCallbacksAndMessages(null) drops every pending message, including queued
          // tracking checks.
          case 11:
            SdkCore.LOG.debug("Handler", "ON_RELEASE");
            sdk.running = false;
            removeCallbacksAndMessages(null);
            return;
          case 12: {
            Logger log = SdkCore.LOG;
            log.debug("Handler", "SET_USER_ID");
            Segment segment = sdk.segment;
            boolean hasSegment = segment != null;
            boolean hasTracking = sdk.trackingSegment != null;
            if (!hasSegment && !hasTracking) {
              log.error("Handler", "setUserId() ignored due to not having an active Segment.");
              return;
            }
            // The type check comes after the active-segment check, so with no active segment only
            // that error is logged.
            Object obj = msg.obj;
            if (!(obj instanceof String)) {
              log.error("Handler", "userId object must be String");
              return;
            }
            String userId = (String) obj;
            if (hasSegment) {
              segment.userId = userId;
              log.info("Handler", "UserId for Segment %s = %s", String.valueOf(segment.getName()),
                  String.valueOf(sdk.segment.userId));
            }
            if (hasTracking) {
              Segment tracking = sdk.trackingSegment;
              if (tracking != null) {
                tracking.userId = userId;
                log.info("Handler", "Set UserId for Tracking Segment = %s", userId);
                return;
              }
              log.error("Handler", "UserId was already set, end then begin Tracking with the new UserId.");
            }
            return;
          }
          case 13: {
            Logger log = SdkCore.LOG;
            log.debug("Handler", "SET_ADDITIONAL_ID");
            Segment segment = sdk.segment;
            boolean hasSegment = segment != null;
            boolean hasTracking = sdk.trackingSegment != null;
            if (!hasSegment && !hasTracking) {
              log.error("Handler", "setAdditionalId() ignored due to not having an active Segment.");
              return;
            }
            Object obj = msg.obj;
            if (!(obj instanceof String)) {
              log.error("Handler", "AdditionalId object must be String");
              return;
            }
            String additionalId = (String) obj;
            if (hasSegment) {
              segment.additionalId = additionalId;
              log.info("Handler", "AdditionalId for Segment %s = %s", String.valueOf(segment.getName()),
                  sdk.segment.additionalId);
            }
            if (hasTracking) {
              sdk.trackingSegment.additionalId = additionalId;
              log.info("Handler", "AdditionalId for Tracking Segment = %s", additionalId);
            }
            return;
          }
          // The stored image is moved into the new segment's key values and then cleared on the
          // metadata, so only the first segment begun this way carries it; with a null msg.obj the
          // image is cleared anyway.
          case 14: {
            // attach the pending device image to the new segment, then begin it
            MetaData metaData = sdk.metaData;
            if (metaData != null) {
              DeviceProfile deviceProfile = metaData.deviceProfile;
              if (deviceProfile != null) {
                String image = deviceProfile.image;
                if (image != null) {
                  Segment segment = (Segment) msg.obj;
                  if (segment != null) {
                    segment.putKeyValue("image", image);
                  }
                  sdk.metaData.deviceProfile.image = null;
                }
              }
            }
            break;
          }
          default:
            return;
        }

        // Shared begin path for codes 5 and 14; once the limit flag is set, no further named
        // segment starts.
        if (sdk.maxSegmentsReached) {
          SdkCore.LOG.info("Handler", "MaxSegment of %s reached!", sdk.settings.getMaxSegments());
          return;
        }
        Segment segment = (Segment) msg.obj;
        long currentTimeMillis = System.currentTimeMillis();
        long uptimeMillis = SystemClock.uptimeMillis();
        // The limit is crossed one past max: with a max of 2, the third begin ends the current
        // named segment with reason 2 and sets maxSegmentsReached instead of starting.
        sdk.segmentCount++;
        if (sdk.settings.getMaxSegments() > -1) {
          int maxSegments = sdk.settings.getMaxSegments();
          if (maxSegments < sdk.segmentCount) {
            if (sdk.segment != null) {
              SdkCore.LOG.info("Handler", "Ending last segment");
              sendSegment(sdk.segment, System.currentTimeMillis(), SystemClock.uptimeMillis(), 2, 2);
              sdk.segment = null;
            }
            SdkCore.LOG.info("Handler", "MaxSegment of %s reached!", sdk.settings.getMaxSegments());
            sdk.maxSegmentsReached = true;
            return;
          }
          SdkCore.LOG.info("Handler", "SegmentBegin Name = %s [%s/%s]", String.valueOf(segment.getName()),
              sdk.segmentCount, sdk.settings.getMaxSegments());
        } else {
          SdkCore.LOG.info("Handler", "SegmentBegin Name = %s", String.valueOf(segment.getName()));
        }
        // Beginning a new segment ends the current one with reason 1 at the same instant, so named
        // segments follow each other without a gap.
        Segment previous = sdk.segment;
        if (previous != null) {
          sendSegment(previous, currentTimeMillis, uptimeMillis, 1, 2);
        }
        segment.start(currentTimeMillis, uptimeMillis);
        segment.index = sdk.segmentCount;
        sdk.segment = segment;
        return;
      }

      // initialization
      Logger log = SdkCore.LOG;
      log.info("Handler", "Quago SDK Initialized");
      log.info("Handler", "SDK Version = %s, AppToken = %s", "1.9.2", sdk.settings.getAppToken());
      MetaData metaData = sdk.metaData;
      // Without a device profile neither root detection nor image creation runs.
      if (metaData == null || metaData.deviceProfile == null) {
        log.error("Handler", "QuagoMetaData failed to initialize!");
        return;
      }
      // A failed root check is logged and does not stop the device profile step.
      try {
        boolean rooted = sdk.rootDetector.isRooted();
        sdk.metaData.deviceSecurity.rooted = rooted;
        log.debug("Handler-root", "isRooted = %s", rooted);
      } catch (Exception e) {
        SdkCore.LOG.exception("Handler-root", e);
      }

      try {
        log.debug("Handler", "QuagoDetector Launched");
        // The same detector instance is filled by collect and later rendered; the static release
        // runs after the image step even when that step throws, since its exceptions are caught
        // inside.
        DeviceDetector detector = new DeviceDetector();
        sdk.metaData.deviceProfile.collect(detector);
        try {
          Context context = null;
          Reference<Application> applicationRef = sdk.applicationRef;
          if (applicationRef != null) {
            context = applicationRef.get();
          }
          if (context != null) {
            // Private preferences record whether the image decision was already made, so it is
            // taken at most once while that flag persists.
            SharedPreferences sharedPrefs = context.getApplicationContext()
                .getSharedPreferences("Quago_temp_shared_preferences", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
              if (sharedPrefs.getBoolean("image_checked", false)) {
                log.debug("Handler", "Image was already checked.");
              } else {
                log.debug("Handler", "Image wasn't checked yet.");
                // An image is made whenever the profile's flags are non-zero, and otherwise only
                // when randomPercent exceeds 75.
                if (sdk.metaData.deviceProfile.flags != 0L || Utils.randomPercent() > 75) {
                  log.debug("Handler", "Image is being created.");
                  Bitmap bitmap = detector.renderImage();
                  ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
                  // PNG is lossless and ignores the quality argument; NO_WRAP keeps the Base64
                  // text on a single line.
                  bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapStream);
                  byte[] bytesImage = bitmapStream.toByteArray();
                  sdk.metaData.deviceProfile.image = Base64.encodeToString(bytesImage, Base64.NO_WRAP);
                  // The bitmap's pixel memory is released once its bytes have been taken.
                  bitmap.recycle();
                } else {
                  log.debug("Handler", "Image won't be created.");
                }
                // The flag is written whether or not an image was made, so a device that was not
                // picked is not sampled again.
                sharedPrefs.edit().putBoolean("image_checked", true).apply();
              }
            }
          }
        } catch (Exception e) {
          SdkCore.LOG.exception("Handler", e);
        }
        DeviceDetector.release();
        SdkCore.LOG.debug("Handler", "QuagoDetector Complete");
      } catch (Exception e) {
        SdkCore.LOG.exception("Handler", e);
      }
    } catch (Exception e) {
      SdkCore.LOG.exception("Handler", e);
    }
  }
}
