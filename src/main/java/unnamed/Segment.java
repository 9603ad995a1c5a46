/*
 * Carries one segment's identity, metadata, environment snapshot, key-value pairs and time bounds
 * while it is being recorded. start sets the start wall-clock time and uptime. The end fields have
 * no setter here and stay 0 until assigned.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** One recorded segment: from start() until SegmentHandler sends it. */
public final class Segment
{
  public final String name;
  public String userId;
  public String additionalId;
  public final String segmentId;
  public int index;
  public final MetaData metaData;
  public final EnvironmentSnapshot environment;
  /** Keys and values in insertion order. */
  public final Map<String, String> keyValues = new LinkedHashMap<>();
  public long startTime;
  public long endTime;
  public long startUptime;
  public long endUptime;

  public Segment(String name, String userId, String segmentId, MetaData metaData, EnvironmentSnapshot environment)
  {
    this.name = name;
    this.userId = userId;
    this.segmentId = segmentId;
    this.metaData = metaData;
    this.environment = environment;
  }

  public String getName()
  {
    return name;
  }

  /**
   * A repeated key replaces the earlier value but keeps its first position in the order.
   */
  public void putKeyValue(String key, String value)
  {
    keyValues.put(key, value);
  }

  /**
   * The buffers' record timestamps come from uptime-based clocks, so startUptime, not startTime,
   * is the value that can be compared against them.
   */
  public void start(long time, long uptime)
  {
    startTime = time;
    startUptime = uptime;
  }
}
