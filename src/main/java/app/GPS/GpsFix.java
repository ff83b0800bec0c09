package app.GPS;

import math.IntPoint;

public final class GpsFix {
   public IntPoint pos = new IntPoint();
   public int status;
   public int satCount;
   public long ts;
}
