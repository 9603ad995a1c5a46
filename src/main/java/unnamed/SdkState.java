/*
 * Holds the settings and one preallocated ring buffer per recorded stream. Every slot is created
 * up front, so writing never creates a new record object, and each buffer keeps only its latest
 * entries, overwriting the oldest. The sizes set how much history a segment can reach: 1024 touch
 * records, 256 key records, 512 for the fast motion sensors, 128 for the slower streams, and 32
 * for resolution and orientation.
 */
package unnamed;

import com.quago.mobile.sdk.QuagoSettings;

/** The settings and the ring buffers that segments are read from. */
public final class SdkState
{
  public final QuagoSettings settings;
  public final InputDeviceRegistry inputDeviceRegistry = new InputDeviceRegistry();
  public final SensorBuffer<SensorEvent> motionBuffer = new SensorBuffer<>(new SensorEvent[1024], SensorEvent::new);
  public final SensorBuffer<deviceInfo> keyBuffer = new SensorBuffer<>(new deviceInfo[256], deviceInfo::new);
  public final SensorBuffer<Sample> accelerometerBuffer = samples(512);
  public final SensorBuffer<Sample> magnetometerBuffer = samples(512);
  public final SensorBuffer<Sample> gyroscopeBuffer = samples(512);
  public final SensorBuffer<Sample> lightBuffer = samples(128);
  public final SensorBuffer<Sample> pressureBuffer = samples(128);
  public final SensorBuffer<Sample> proximityBuffer = samples(128);
  public final SensorBuffer<Sample> temperatureBuffer = samples(128);
  public final SensorBuffer<Sample> stepBuffer = samples(128);
  public final SensorBuffer<Sample> rotationBuffer = samples(512);
  public final SensorBuffer<Sample> resolutionBuffer = samples(32);
  public final SensorBuffer<Sample> lifecycleBuffer = samples(128);
  public final SensorBuffer<Sample> orientationBuffer = samples(32);

  public SdkState(QuagoSettings settings)
  {
    this.settings = settings;
  }

  private static SensorBuffer<Sample> samples(int size)
  {
    return new SensorBuffer<>(new Sample[size], Sample::new);
  }
}
