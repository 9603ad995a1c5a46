/*
 * Gives each recorded touch action its MotionEvent masked-action id; the static block fills BY_ID
 * once, so an id maps back to its constant.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/** The recorded touch actions. */
public enum SensorType
{
  DOWN(0),
  UP(1),
  MOVE(2),
  CANCEL(3),
  OUTSIDE(4),
  POINTER_DOWN(5),
  POINTER_UP(6);

  public static final Map<Integer, SensorType> BY_ID = new HashMap<>();

  static {
    for (SensorType type : values()) {
      BY_ID.put(type.id, type);
    }
  }

  /** MotionEvent's masked action. */
  public final int id;

  SensorType(int id)
  {
    this.id = id;
  }
}
