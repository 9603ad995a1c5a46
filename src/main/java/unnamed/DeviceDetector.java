package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;

/** Finds emulator traits in Build and renders a fixed scene whose pixels are this device's own. */
public final class DeviceDetector
{
  private static Paint paint;

  /** Each trait is one bit: generic fingerprint, emulator model, Genymotion, emulator hardware, SDK product. */
  public long detect()
  {
    return Utils.toBitmask(new boolean[]{
        Build.FINGERPRINT.startsWith("generic"),
        Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for"),
        Build.MANUFACTURER.contains("Genymotion"),
        Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu"),
        Build.PRODUCT.contains("sdk")});
  }

  public Bitmap renderImage()
  {
    if (paint == null) {
      paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }
    Bitmap bitmap = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    paint.setColor(Color.rgb(255, 120, 0));
    canvas.drawCircle(20, 20, 15, paint);
    paint.setColor(Color.BLUE);
    canvas.drawRect(40, 8, 60, 32, paint);
    paint.setColor(Color.BLACK);
    paint.setTextSize(14);
    canvas.drawText("Qg\u00e9!", 66, 26, paint);
    return bitmap;
  }

  public static void release()
  {
    paint = null;
  }
}
