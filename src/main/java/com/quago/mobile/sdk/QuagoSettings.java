package com.quago.mobile.sdk;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's settings for the recorder. Each setter returns this, so settings are built in one
 * expression.
 */
public final class QuagoSettings
{
  public enum QuagoFlavor
  {
    PRODUCTION(1),
    STAGING(2);

    public final int value;

    QuagoFlavor(int value)
    {
      this.value = value;
    }
  }

  public enum QuagoQueryMaxCount
  {
    MOTION, KEYS, ACCELEROMETER, OTHER_SENSORS, RESOLUTION, LIFECYCLE
  }

  /** Receives each ended segment as a summary JSON and the whole segment JSON. */
  public interface QuagoJsonCallback
  {
    void onJsonSegment(String summaryJson, String segmentJson);
  }

  private final String appToken;
  private QuagoFlavor flavor = QuagoFlavor.PRODUCTION;
  private String wrapper;
  private String wrapperVersion;
  private QuagoJsonCallback callback;
  private String serverUrl;
  private int maxSegments = -1;
  private long autoMotionIntervalMillis = 1000;
  private long autoMaxDurationMillis = 60000;
  private int autoMotionAmount = 100;
  private final Map<QuagoQueryMaxCount, Integer> queryMaxCounts = new EnumMap<>(QuagoQueryMaxCount.class);

  public QuagoSettings(String appToken)
  {
    this.appToken = appToken;
  }

  public String getAppToken() { return appToken; }

  public QuagoFlavor getFlavor() { return flavor; }

  public QuagoSettings setFlavor(QuagoFlavor flavor) { this.flavor = flavor; return this; }

  public String getWrapper() { return wrapper; }

  public String getWrapperVersion() { return wrapperVersion; }

  public QuagoSettings setWrapper(String wrapper, String wrapperVersion)
  {
    this.wrapper = wrapper;
    this.wrapperVersion = wrapperVersion;
    return this;
  }

  public QuagoJsonCallback getCallback() { return callback; }

  public QuagoSettings setCallback(QuagoJsonCallback callback) { this.callback = callback; return this; }

  /** The collection server's address, used when no callback is set. */
  public String getServerUrl() { return serverUrl; }

  public QuagoSettings setServerUrl(String serverUrl) { this.serverUrl = serverUrl; return this; }

  /** -1 means no limit. */
  public int getMaxSegments() { return maxSegments; }

  public QuagoSettings setMaxSegments(int maxSegments) { this.maxSegments = maxSegments; return this; }

  public long getAutoMotionIntervalMillis() { return autoMotionIntervalMillis; }

  public long getAutoMaxDurationMillis() { return autoMaxDurationMillis; }

  public int getAutoMotionAmount() { return autoMotionAmount; }

  /** Tracking checks every interval and rolls over after the duration or the amount of touches. */
  public QuagoSettings setTracking(long intervalMillis, long maxDurationMillis, int motionAmount)
  {
    autoMotionIntervalMillis = intervalMillis;
    autoMaxDurationMillis = maxDurationMillis;
    autoMotionAmount = motionAmount;
    return this;
  }

  /** 0 means no cap. */
  public int getQueryMaxCount(QuagoQueryMaxCount kind)
  {
    Integer max = queryMaxCounts.get(kind);
    return max == null ? 0 : max;
  }

  public QuagoSettings setQueryMaxCount(QuagoQueryMaxCount kind, int max)
  {
    queryMaxCounts.put(kind, max);
    return this;
  }
}
