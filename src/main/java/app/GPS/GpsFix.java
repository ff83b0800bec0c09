/*
 * Holds one position sample: point, speed, course and time.
 */
package app.GPS;

import math.IntPoint;

public final class GpsFix {
   public IntPoint pos = new IntPoint();
   public int speed;
   public int course;
   public long time;
}
