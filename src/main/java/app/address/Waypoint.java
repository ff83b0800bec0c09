package app.address;

import game.ByteReader;
import game.RecordStorage;
import game.StringResources;
import game.IO.ServerRequest;

import java.util.Vector;

import math.GeoPoint;

public class Waypoint {
   public int level = 0;
   public int subRank = 0;
   public GeoPoint position;
   public String displayName;
   public String suffix;
   public String subName;
   public int subIndex;
   public String altName;
   public int altIndex;
   public String prefix;
   public String footer;
   public String header;
   public String label;
   public String hint;
   public String notes;
   public String phone;
   public String memo;
   public String website;
   public String extraLine;
   public int code;
   public String extras[];
   public String category;
   public int unit;
   public String subtitle;
   public int index;
   public boolean flagged;
   public int amount;
   public int total;
   public String title;
   public String summary;
   public long timestamp;
   public int kind;
   public String tag;
   public int sortKey;
   public int count;
   public int flags;
   public String[] attributes;

   public Waypoint(Waypoint other) {
      this.extras = null;
      this.displayName = "";
      this.prefix = "";
      this.label = "";
      this.hint = "";
      this.category = "";
      this.position = new GeoPoint();
      this.sortKey = 0;
      this.kind = 0;
      this.amount = 0;
      this.total = 0;
      this.title = "";
      this.summary = "";
      this.flags = 0;
      this.index = -1;
      this.header = "";
      this.footer = "";
      this.subName = "";
      this.subIndex = 0;
      this.altName = "";
      this.altIndex = 0;
      this.suffix = "";
      this.subtitle = "";
      this.extraLine = "";
      this.code = 0;
      this.notes = "";
      this.phone = "";
      this.memo = "";
      this.website = "";
      this.copyFrom(other);
   }

   public Waypoint(GeoPoint point) {
      this.extras = null;
      this.displayName = "";
      this.prefix = "";
      this.label = "";
      this.hint = "";
      this.category = "";
      this.position = new GeoPoint();
      this.sortKey = 0;
      this.kind = 0;
      this.amount = 0;
      this.total = 0;
      this.title = "";
      this.summary = "";
      this.flags = 0;
      this.index = -1;
      this.header = "";
      this.footer = "";
      this.subName = "";
      this.subIndex = 0;
      this.altName = "";
      this.altIndex = 0;
      this.suffix = "";
      this.subtitle = "";
      this.extraLine = "";
      this.code = 0;
      this.notes = "";
      this.phone = "";
      this.memo = "";
      this.website = "";
      this.position.copyFrom(point);
   }

   public Waypoint(int x, int y) {
      this.extras = null;
      this.displayName = "";
      this.prefix = "";
      this.label = "";
      this.hint = "";
      this.category = "";
      this.position = new GeoPoint();
      this.sortKey = 0;
      this.kind = 0;
      this.amount = 0;
      this.total = 0;
      this.title = "";
      this.summary = "";
      this.flags = 0;
      this.index = -1;
      this.header = "";
      this.footer = "";
      this.subName = "";
      this.subIndex = 0;
      this.altName = "";
      this.altIndex = 0;
      this.suffix = "";
      this.subtitle = "";
      this.extraLine = "";
      this.code = 0;
      this.notes = "";
      this.phone = "";
      this.memo = "";
      this.website = "";
      this.position.set(x, y);
   }

   public Waypoint() {
      this.extras = null;
      this.displayName = "";
      this.prefix = "";
      this.label = "";
      this.hint = "";
      this.category = "";
      this.position = new GeoPoint();
      this.sortKey = 0;
      this.kind = 0;
      this.amount = 0;
      this.total = 0;
      this.title = "";
      this.summary = "";
      this.flags = 0;
      this.index = -1;
      this.header = "";
      this.footer = "";
      this.subName = "";
      this.subIndex = 0;
      this.altName = "";
      this.altIndex = 0;
      this.suffix = "";
      this.subtitle = "";
      this.extraLine = "";
      this.code = 0;
      this.notes = "";
      this.phone = "";
      this.memo = "";
      this.website = "";
   }

   public final int compareAll(Waypoint other) {
      int result = 0;
      result = this.compareByLevel(other);
      if(result == 0) {
         result = this.compareByDisplayName(other);
      }

      if(result == 0) {
         result = this.compareByPrefix(other);
      }

      if(result == 0 && this.label != null && other.label != null) {
         result = this.label.compareTo(other.label);
      }

      return result;
   }

   public final int compareLoose(Waypoint other) {
      int result = 0;
      result = this.compareByDisplayName(other);
      if(result == 0) {
         result = this.compareByPrefix(other);
      }

      if(result == 0 && this.label != null && other.label != null) {
         result = this.label.compareTo(other.label);
      }

      return result;
   }

   public final int compareByDisplayName(Waypoint other) {
      int result = 0;
      if(this.displayName != null && other.displayName != null) {
         result = this.displayName.compareTo(other.displayName);
      }

      if(result == 0 && this.subName != null && other.subName != null) {
         result = this.subName.compareTo(other.subName);
      }

      if(result == 0 && this.altName != null && other.altName != null) {
         result = this.altName.compareTo(other.altName);
      }

      return result;
   }

   public final int compareByRank(Waypoint other) {
      int result = 0;
      if((result = this.compareByLevel(other)) == 0) {
         result = this.compareByDisplayName(other);
      }

      return result;
   }

   public final int compareByLevel(Waypoint other) {
      int compareByLevel = 0;
      if(this.level != 0 && other.level != 0) {
         compareByLevel = this.level - other.level;
      }

      if(compareByLevel == 0 && this.subRank != 0 && other.subRank != 0) {
         compareByLevel = this.subRank - other.subRank;
      }

      return compareByLevel;
   }

   public final int compareByPrefix(Waypoint other) {
      int compareByPrefix = 0;
      if(this.prefix != null && other.prefix != null) {
         compareByPrefix = this.prefix.compareTo(other.prefix);
      } else {
         if(this.prefix != null) {
            return -1;
         }

         if(other.prefix != null) {
            return 1;
         }
      }

      if(compareByPrefix == 0 && this.suffix != null && other.suffix != null) {
         compareByPrefix = this.suffix.compareTo(other.suffix);
      }

      return compareByPrefix;
   }

   public final int compareByTitle(Waypoint other) {
      int compareByTitle = 0;
      if(this.title != null && other.title != null) {
         compareByTitle = this.title.compareTo(other.title);
      }

      if(compareByTitle == 0) {
         compareByTitle = this.compareAll(other);
      }

      return compareByTitle;
   }

   public final void copyFrom(Waypoint other) {
      this.flags = other.flags;
      this.index = other.index;
      this.kind = other.kind;
      this.amount = other.amount;
      this.total = other.total;
      if(other.position != null) {
         other.position.copyTo(this.position);
      }

      this.footer = orEmpty(other.footer);
      this.notes = orEmpty(other.notes);
      this.phone = orEmpty(other.phone);
      this.memo = orEmpty(other.memo);
      this.website = orEmpty(other.website);
      this.level = other.level;
      this.subRank = other.subRank;
      this.displayName = orEmpty(other.displayName);
      this.subName = orEmpty(other.subName);
      this.subIndex = other.subIndex;
      this.altName = orEmpty(other.altName);
      this.altIndex = other.altIndex;
      this.extraLine = orEmpty(other.extraLine);
      this.code = other.code;
      this.prefix = orEmpty(other.prefix);
      this.suffix = orEmpty(other.suffix);
      this.subtitle = orEmpty(other.subtitle);
      this.label = orEmpty(other.label);
      this.hint = orEmpty(other.hint);
      this.category = orEmpty(other.category);
      this.title = orEmpty(other.title);
      this.header = orEmpty(other.header);
      if(other.extras != null) {
         this.extras = new String[6];

         for(int i = 0; i < 6; ++i) {
            this.extras[i] = orEmpty(other.extras[i]);
         }
      }

   }

   public final boolean readFields(ByteReader reader) {
      this.title = reader.readString();
      this.level = StringResources.getEntryId(reader.readString(), true);
      this.displayName = reader.readString();
      this.prefix = reader.readString();
      this.label = reader.readString();
      this.category = reader.readString();
      this.footer = reader.readString();
      this.notes = reader.readString();
      this.phone = reader.readString();
      this.memo = reader.readString();
      this.website = reader.readString();
      return true;
   }

   public final String describeCoordinates() {
      String text = StringResources.getLabel(384) + ":\n" + this.position.formatLongitude() + "\n" + StringResources.getLabel(385) + ":\n" + this.position.formatLatitude();
      return text;
   }

   public final String coordinatePair() {
      String text = "(" + this.position.formatLongitude() + "," + this.position.formatLatitude() + ")";
      return text;
   }

   public final String getDisplayName() {
      if(this.suffix != null && this.suffix.length() > 0) {
         return this.displayName + " (" + this.suffix + ")";
      } else {
         return this.displayName != null && this.displayName.length() > 0 ? this.displayName : "";
      }
   }

   public final String getDetailLine() {
      String detail;
      if(this.prefix != null && this.prefix.length() != 0) {
         if(this.label != null && this.label.length() != 0) {
            if((StringResources.getEntryValue(this.level) & 1) != 0) {
               detail = this.label + " " + this.prefix;
            } else {
               detail = this.prefix + " " + this.label;
            }

            return detail;
         } else {
            return this.prefix;
         }
      } else if(this.kind != 3 && this.kind != 4) {
         return "";
      } else {
         String text;
         if(RecordStorage.skipIntro) {
            text = StringResources.getLabel(386) + "\n" + this.coordinatePair();
         } else {
            text = StringResources.getLabel(386);
         }

         return text;
      }
   }

   public final String getKindLabel() {
      String kindLabel = null;
      switch(this.kind) {
      case 2:
         kindLabel = StringResources.getLabel(380);
         break;
      case 3:
      case 4:
         kindLabel = StringResources.getLabel(381);
         break;
      case 5:
      case 6:
         kindLabel = StringResources.getLabel(382);
         break;
      case 7:
         kindLabel = StringResources.getLabel(388) + " " + this.subtitle;
         break;
      case 8:
         kindLabel = StringResources.getLabel(387);
      }

      return kindLabel;
   }

   public final String toCsv() {
      String csv = orEmpty(this.title) + "," + orEmpty(this.formatLevelFull()) + "," + orEmpty(this.displayName) + "," + orEmpty(this.prefix) + "," + orEmpty(this.label) + "," + orEmpty(this.category) + "," + orEmpty(this.footer) + "," + orEmpty(this.notes) + "," + orEmpty(this.phone) + "," + orEmpty(this.memo) + "," + orEmpty(this.website);
      return csv;
   }

   public final String formatLevel() {
      return StringResources.getEntryName(this.level, false);
   }

   public final String formatSubRank() {
      return StringResources.getEntryDescription(this.level, this.subRank, false);
   }

   public final String formatLevelFull() {
      return StringResources.getEntryName(this.level, true);
   }

   public final String formatSubRankFull() {
      return StringResources.getEntryDescription(this.level, this.subRank, true);
   }

   public final String getSummaryText() {
      if(this.displayName != null && this.displayName.length() > 0) {
         String summaryText = this.getDetailLine();
         if(summaryText.length() > 0) {
            summaryText = summaryText + "\n" + this.displayName;
         } else {
            summaryText = this.displayName;
         }

         return summaryText;
      } else {
         return this.title != null && this.title.length() > 0?this.title:this.position.formatLongitude() + "\n" + this.position.formatLatitude();
      }
   }

   public final String buildDescription() {
      StringBuffer buffer = new StringBuffer();
      if(this.title != null && this.title.length() > 0) {
         buffer.append(this.title + "\n");
      }

      String detailLine = this.getDetailLine();
      String name = this.getDisplayName();
      if(name.length() > 0) {
         if(this.header != null && this.header.length() > 0) {
            buffer.append(this.header + "\n");
         }

         if(detailLine.length() > 0) {
            buffer.append(detailLine + "\n");
         }

         if(this.category != null && this.category.length() > 0) {
            buffer.append(this.category + "  ");
         }

         buffer.append(name + "\n");
      } else if(this.header != null && this.header.length() > 0) {
         buffer.append(this.header);
      } else {
         buffer.append(this.describeCoordinates());
      }

      if(this.subRank != 0 && RecordStorage.updated) {
         buffer.append(this.formatSubRank() + " (" + this.formatSubRankFull() + ")");
      }

      if(this.level != 0) {
         buffer.append(this.formatLevel() + " (" + this.formatLevelFull() + ")");
      }

      if(this.footer != null && this.footer.length() > 0) {
         if(buffer.length() > 0) {
            buffer.append("\n");
         }

         buffer.append(this.footer);
      }

      if(this.hint != null && this.hint.length() > 0 && (this.label == null || this.label.length() == 0)) {
         if(buffer.length() > 0) {
            buffer.append("\n");
         }

         buffer.append(this.hint);
      }

      String kindLabel = this.getKindLabel();
      if(kindLabel != null) {
         buffer.append("" + kindLabel + "");
      }

      return buffer.toString();
   }

   public final String getFullText() {
      return this.format(1, true);
   }

   public final String getShortText() {
      return this.format(0, true);
   }

   public final String getHeaderLine() {
      StringBuffer buffer = new StringBuffer();
      if(this.displayName != null) {
         buffer.append(this.displayName + " ");
      }

      if(this.prefix != null) {
         buffer.append(this.getDetailLine());
      }

      return buffer.toString();
   }

   /**
    * A negative footer position puts the footer first, a positive one puts it last.
    */
   public final String format(int footerPosition, boolean inline) {
      boolean hasName = false;
      StringBuffer buffer = new StringBuffer();
      if(footerPosition < 0 && this.footer != null && this.footer.length() > 0) {
         if(inline) {
            buffer.append("" + this.footer + "");
         } else {
            buffer.append(this.footer);
         }
      }

      if(this.title != null && this.title.length() > 0) {
         if(buffer.length() > 0) {
            buffer.append("\n");
         }

         buffer.append(this.title);
      }

      if(this.displayName != null && this.displayName.length() > 0) {
         if(buffer.length() > 0) {
            buffer.append("\n");
         }

         buffer.append(this.displayName);
         if(this.suffix != null && this.suffix.length() > 0) {
            buffer.append(" (" + this.suffix + ")");
         }

         if(this.subRank != 0 && RecordStorage.updated) {
            buffer.append(", " + this.formatSubRankFull());
         }

         if(this.level != 0) {
            buffer.append(", " + this.formatLevelFull());
         }

         hasName = true;
      } else if(this.level != 0) {
         if(buffer.length() > 0) {
            buffer.append("\n");
         }

         if(this.subRank != 0 && RecordStorage.updated) {
            buffer.append(", " + this.formatSubRankFull());
         }

         buffer.append(", " + this.formatLevelFull());
      }

      String detailLine = this.getDetailLine();
      if(detailLine.length() > 0) {
         if(buffer.length() > 0) {
            buffer.append("\n");
         }

         buffer.append(detailLine);
         hasName = true;
      }

      if(this.header != null && this.header.length() > 0) {
         if(buffer.length() > 0) {
            buffer.append("\n");
         }

         buffer.append(this.header);
      }

      if(!hasName) {
         if(buffer.length() > 0) {
            buffer.append("\n");
         }

         buffer.append(this.describeCoordinates());
      }

      if(this.title == null || this.title.length() == 0) {
         buffer.insert(0, "\n");
      }

      String kindLabel = this.getKindLabel();
      if(kindLabel != null) {
         if(inline) {
            buffer.append("" + kindLabel + "");
         } else {
            buffer.append("\n\n" + kindLabel);
         }
      }

      if(footerPosition > 0 && this.footer != null && this.footer.length() > 0) {
         if(buffer.length() > 0) {
            buffer.append("\n");
         }

         if(inline) {
            buffer.append("" + this.footer);
         } else {
            buffer.append(this.footer);
         }
      }

      return buffer.toString();
   }

   public final String getFooterText() {
      return this.format(-1, true);
   }

   public final String getAmountText() {
      String text;
      if(this.count == 0) {
         text = "";
      } else if(this.unit == 0) {
         text = StringResources.getItemText(this.count);
      } else {
         text = StringResources.getItemText(this.count) + " / " + StringResources.getSubItemText(this.count, this.unit);
      }

      return text;
   }

   public final String toPlainText(boolean detailed) {
      StringBuffer buffer = new StringBuffer();
      if(this.title != null && this.title.length() != 0) {
         buffer.append(this.title + "  ");
      }

      String detailLine = this.getDetailLine();
      String name = this.getDisplayName();
      if(this.header != null && this.header.length() > 0) {
         buffer.append(this.header + "  ");
      }

      if(name.length() > 0) {
         if(detailLine.length() > 0) {
            buffer.append(detailLine + "  ");
         }

         if(detailed && this.category != null && this.category.length() > 0) {
            buffer.append(this.category + "  ");
         }

         buffer.append(name + "  ");
      }

      if(buffer.length() == 0) {
         buffer.append(this.position.formatLongitude() + " " + this.position.formatLatitude() + "  ");
      }

      if(detailed) {
         if(this.subRank != 0) {
            buffer.append(this.formatSubRankFull() + "  ");
         }

         if(this.level != 0) {
            buffer.append(this.formatLevelFull() + "  ");
         }

         if(this.footer != null && this.footer.length() > 0) {
            buffer.append(this.footer + "  ");
         }
      }

      if(this.hint != null && this.hint.length() > 0 && (this.label == null || this.label.length() == 0)) {
         buffer.append("\n" + this.hint);
      }

      return buffer.toString();
   }

   private static String orEmpty(String text) {
      String result;
      if(text == null) {
         result = "";
      } else {
         result = text;
      }

      return result;
   }

   public final boolean readFromStream(ServerRequest request) {
      this.title = request.readTextLine();
      this.level = StringResources.getEntryId(request.readTextLine(), true);
      this.displayName = request.readTextLine();
      this.prefix = request.readTextLine();
      this.label = request.readTextLine();
      this.category = request.readTextLine();
      this.footer = request.readTextLine();
      this.notes = request.readTextLine();
      this.phone = request.readTextLine();
      this.memo = request.readTextLine();
      this.website = request.readTextLine();
      return true;
   }

   /**
    * Drops entries equal to the previously kept one, so equal entries must be adjacent.
    */
   public static void removeDuplicates(Vector vector) {
      int size;
      if((size = vector.size()) > 0) {
         int kept = 1;
         for(int i = 1; i < size; ++i) {
            Waypoint current = (Waypoint)vector.elementAt(i);
            if(current.compareByTitle((Waypoint)vector.elementAt(kept - 1)) != 0 && i != kept++) {
               vector.setElementAt(current, kept - 1);
            }
         }

         vector.setSize(kept);
      }

   }

   public static void sortByLooseOrder(Vector vector) {
      int size = vector.size();
      int i = 0;

      while(i < size) {
         int j;

         for(j = i + 1; j < size; ++j) {
            Waypoint first = (Waypoint)vector.elementAt(i);
            Waypoint second = (Waypoint)vector.elementAt(j);
            if(first.compareLoose(second) > 0) {
               vector.setElementAt(second, i);
               vector.setElementAt(first, j);
            }
         }

         ++i;
      }

   }

   public static void sortByIndex(Waypoint[] waypoints) {
      int length = waypoints.length;
      int i = 0;

      while(i < length) {
         int j;

         for(j = i + 1; j < length; ++j) {
            Waypoint first = waypoints[i];
            Waypoint second = waypoints[j];
            if(first.sortKey - second.sortKey > 0) {
               waypoints[i] = second;
               waypoints[j] = first;
            }
         }

         ++i;
      }

   }

   public static void sortArrayByTitle(Waypoint[] waypoints) {
      int length = waypoints.length;
      int i = 0;

      while(i < length) {
         int j;

         for(j = i + 1; j < length; ++j) {
            Waypoint first = waypoints[i];
            Waypoint second = waypoints[j];
            if(first.title.compareTo(second.title) > 0) {
               waypoints[i] = second;
               waypoints[j] = first;
            }
         }

         ++i;
      }

   }

   public static void sortVectorByTitle(Vector vector) {
      int size = vector.size();
      int i = 0;

      while(i < size) {
         int j;

         for(j = i + 1; j < size; ++j) {
            Waypoint first = (Waypoint)vector.elementAt(i);
            Waypoint second = (Waypoint)vector.elementAt(j);
            if(first.title.compareTo(second.title) > 0) {
               vector.setElementAt(second, i);
               vector.setElementAt(first, j);
            }
         }

         ++i;
      }

   }

   public String toString() {
      return this.toCsv();
   }

   public static boolean isEmail(String text) {
      int atIndex;
      boolean result = false;
      if((atIndex = text.indexOf("@")) >= 0 && text.indexOf(".", atIndex) >= 0) {
         result = true;
      }

      return result;
   }

   /**
    * Accepts an optional leading '+' followed by digits only.
    */
   public static boolean isNumeric(String text) {
      char[] chars = text.toCharArray();
      if(chars.length == 0) {
         return false;
      }

      int pos = chars[0] == '+' ? 1 : 0;
      while(pos < chars.length) {
         if(!Character.isDigit(chars[pos])) {
            return false;
         }

         ++pos;
      }

      return true;
   }

   public static String ensureHttpPrefix(String text) {
      String result;
      if(text.length() > 0 && !text.startsWith("http://") && !text.startsWith("https://")) {
         result = "http://" + text;
      } else {
         result = text;
      }

      return result;
   }

   public static boolean isHttpUrl(String text) {
      if(!text.startsWith("http://")) {
         return false;
      }

      return true;
   }
}
