/*
 * Gathers every value of one ended segment in flat public fields and turns them into an
 * insertion-ordered map whose snake_case keys become the JSON field names. Gson serializes that
 * map, so nested objects such as timing, location and metaData are written by reflection under
 * their Java field names, and record lists become JSON arrays. With a default Gson, entries whose
 * value is null are left out of the output.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Everything that one ended segment sends, filled by SegmentHandler.sendSegment. */
public final class SegmentPayload
{
  public String appToken;
  public String deviceId;
  public String appName;
  public String appVersion;
  /**
   * A String, so the build is written as a quoted JSON value.
   */
  public String appBuild;
  public String sdkVersion;
  public String wrapper;
  public String wrapperVersion;
  /**
   * An int, matching QuagoFlavor.value (1 for production, 2 for staging), so the flavor travels as
   * a number rather than as an enum name.
   */
  public int flavor;
  public int endReason;
  public int mode;
  /**
   * Boxed so that a missing bitmask can stay null and be left out of the JSON.
   */
  public Long capabilityFlags;
  public Long sensorFlags;
  public String segmentName;
  public String segmentId;
  public String userId;
  public String additionalId;
  public int segmentCount;
  /**
   * Pairs held as string arrays and written as nested JSON arrays, such as [["plan","pro"]].
   */
  public List<String[]> keyValues;
  public SegmentTiming timing;
  public GeoPoint location;
  public String networkType;
  public String carrier;
  public Integer batteryLevel;
  public Boolean charging;
  public MetaData metaData;
  /**
   * Gson writes these lists in their iteration order, so records keep whatever order the queries
   * gave them.
   */
  public LinkedList<SensorEvent> motionEvents;
  public LinkedList<deviceInfo> keyEvents;
  public LinkedList<Sample> accelerometerEvents;
  public LinkedList<Sample> magnetometerEvents;
  public LinkedList<Sample> gyroscopeEvents;
  public LinkedList<Sample> lightEvents;
  public LinkedList<Sample> pressureEvents;
  public LinkedList<Sample> proximityEvents;
  public LinkedList<Sample> temperatureEvents;
  public LinkedList<Sample> stepEvents;
  public LinkedList<Sample> rotationEvents;
  public LinkedList<Sample> resolutionEvents;
  public LinkedList<Sample> lifecycleEvents;
  public LinkedList<Sample> orientationEvents;

  /** The segment under the summary's snake_case keys, for Gson to write. */
  public Map<String, Object> toMap()
  {
    // LinkedHashMap keeps keys in the order they are put, so the JSON fields come out in this
    // order.
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("app_token", appToken);
    map.put("device_id", deviceId);
    map.put("app_name", appName);
    map.put("app_version", appVersion);
    map.put("app_build", appBuild);
    // Some keys differ from the field names, such as sdkVersion under sdk_version_name and
    // segmentName under seg_name. Renaming a key changes the JSON the server or callback receives.
    map.put("sdk_version_name", sdkVersion);
    map.put("wrapper", wrapper);
    map.put("wrapper_version", wrapperVersion);
    map.put("flavor", flavor);
    map.put("end_reason", endReason);
    map.put("mode", mode);
    map.put("capability_flags", capabilityFlags);
    map.put("sensor_flags", sensorFlags);
    map.put("seg_name", segmentName);
    map.put("seg_id", segmentId);
    map.put("user_id", userId);
    map.put("additional_id", additionalId);
    map.put("seg_count", segmentCount);
    map.put("key_values", keyValues);
    map.put("timing", timing);
    map.put("location", location);
    map.put("network_type", networkType);
    map.put("carrier", carrier);
    map.put("battery_level", batteryLevel);
    map.put("charging", charging);
    // A nested object whose inner names, such as deviceProfile, are written as Java field names,
    // not in snake_case.
    map.put("meta_data", metaData);
    map.put("motion_events", motionEvents);
    map.put("key_events", keyEvents);
    map.put("accelerometer_events", accelerometerEvents);
    map.put("magnetometer_events", magnetometerEvents);
    map.put("gyroscope_events", gyroscopeEvents);
    map.put("light_events", lightEvents);
    map.put("pressure_events", pressureEvents);
    map.put("proximity_events", proximityEvents);
    map.put("temperature_events", temperatureEvents);
    map.put("step_events", stepEvents);
    map.put("rotation_events", rotationEvents);
    map.put("resolution_events", resolutionEvents);
    map.put("lifecycle_events", lifecycleEvents);
    map.put("orientation_events", orientationEvents);
    return map;
  }
}
