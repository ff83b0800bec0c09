package app.ADR;

import app.AppUtil;

public final class MenuItem {

    public String name;
    public MenuItem[] children;
    public int wire_id;
    public int index;
    public int childCount;
    public int flags;
    public int tag;
    public int timestamp;
    public MenuItem parent;
    public boolean enabled = true;
    public boolean selected;
    public boolean hidden;

    /**
     * Only the first childCount slots are searched; returns -1 when there are no children or no
     * child has the id.
     */
    public final int indexOfId(int wire_id){
        if (this.children == null) 
            return -1;
        else {
            for (int index = 0; index < this.childCount; index++){
                if (this.children[index].wire_id == wire_id) 
                    return index;
            }
            return -1;
        }
    }

    /**
     * Id 0 or no children gives an empty string; an unknown id gives "(own,child)", e.g. "(5,7)"
     * for child 7 asked of item 5.
     */
    public final String nameOfId(int wire_id){
        if (this.children == null || wire_id == 0) {
            return "";
        }
        else {
            for (int index = 0; index < this.childCount; index++){
                if (this.children[index].wire_id == wire_id)
                    return this.children[index].name; 
            }
            return "(" + (this.wire_id) + "," + (wire_id) + ")";
        }
    }

    public static boolean isShort(int fd){
        if (fd < 0x64){
            return true;
        }
        return false;
    }

    // Items with id 0xff come first, the rest are ordered by name.
    public static void sortById(MenuItem array[]){
        // Exchange sort in place; it is not stable and every name must be non-null.
        int count = array.length;
        for (int index = 0; index < count; index++){
            for (int index2 = index + 1; index2 < count; index2++){
                int order;
                MenuItem menuitem = array[index];
                MenuItem menuitem1 = array[index2];
                // Each term is 0 for id 0xff and 1 otherwise, so order is negative when only the
                // first item has 0xff, and it stays in front.
                order = (menuitem.wire_id != 0xff ? 1 : 0) - (menuitem1.wire_id != 0xff ? 1 : 0);
                if (order == 0) 
                    order = menuitem.name.compareTo(menuitem1.name);
                if (order > 0){
                    array[index] = menuitem1;
                    array[index2] = menuitem;
                }
            }
        }
    }

    // Items with id 0xff come first, then the most recently used, then by name.
    public static void sortByTime(MenuItem array[]){
        // Read once so every comparison in this pass measures against the same time.
        int currentTime = AppUtil.currentTimeMillisInt();
        int count = array.length;
        for (int index = 0; index < count; index++){
            for (int index2 = index + 1; index2 < count; index2++){
                int order;
                MenuItem item1 = array[index];
                MenuItem item2 = array[index2];
                order = (item1.wire_id != 0xff ? 1 : 0) - (item2.wire_id != 0xff ? 1 : 0);
                if (order == 0){
                    // Items with no timestamp, or disabled ones, share this large elapsed value,
                    // so they tie among themselves and fall to the name comparison.
                    int elapsed1 = 0x98967f, elapsed2 = 0x98967f;
                    if (item1.timestamp != 0 && item1.enabled) 
                        elapsed1 = currentTime - item1.timestamp;
                    if (item2.timestamp != 0 && item2.enabled)
                        elapsed2 = currentTime - item2.timestamp;
                    // A smaller elapsed time, meaning more recent use, sorts first.
                    order = elapsed1 - elapsed2;
                }
                if (order == 0)
                    order = item1.name.compareTo(item2.name);
                if (order > 0){
                    array[index] = item2;
                    array[index2] = item1;
                }
            }
        }
    }
}
