package app.ADR;

public final class Zone {
   public int width;
   public int height;
   public int depth;
   public String titleText;
   public String author;
   public int size;
   public int[] offsets;
   public int[] lengths;
   public int itemCount;
   public String[] names;
}
