/*
 * Maps nine sensor types to their SdkState buffers and keeps the default sensor of each type the
 * device has, so that SdkCore can register this listener for it. On each reading it writes a
 * sample into the buffer for that reading's type. Types with no default sensor are skipped, so
 * their buffers stay empty.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Writes each reading of the device's sensors of the nine reported types into its buffer. */
public final class SensorCollector
  implements SensorEventListener
{
  public final List<Sensor> availableSensors = new ArrayList<>();
  private final Map<Integer, SensorBuffer<Sample>> buffers = new LinkedHashMap<>();

  public SensorCollector(SensorManager sensorManager, SdkState state)
  {
    buffers.put(Sensor.TYPE_ACCELEROMETER, state.accelerometerBuffer);
    buffers.put(Sensor.TYPE_MAGNETIC_FIELD, state.magnetometerBuffer);
    buffers.put(Sensor.TYPE_GYROSCOPE, state.gyroscopeBuffer);
    buffers.put(Sensor.TYPE_LIGHT, state.lightBuffer);
    buffers.put(Sensor.TYPE_PRESSURE, state.pressureBuffer);
    buffers.put(Sensor.TYPE_PROXIMITY, state.proximityBuffer);
    buffers.put(Sensor.TYPE_AMBIENT_TEMPERATURE, state.temperatureBuffer);
    buffers.put(Sensor.TYPE_STEP_DETECTOR, state.stepBuffer);
    buffers.put(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, state.rotationBuffer);
    // The LinkedHashMap's insertion order makes availableSensors follow the order in which the
    // types were put.
    for (int type : buffers.keySet()) {
      Sensor sensor = sensorManager.getDefaultSensor(type);
      if (sensor != null) {
        availableSensors.add(sensor);
      }
    }
  }

  /**
   * Readings come only from sensors in availableSensors, and each of their types is a key of
   * buffers, so the lookup finds a buffer.
   */
  @Override
  public void onSensorChanged(android.hardware.SensorEvent event)
  {
    // The system reuses event.values, so the sample keeps a copy.
    Sample.record(buffers.get(event.sensor.getType()), event.values.clone());
  }

  /**
   * Accuracy changes are not recorded.
   */
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }
}
