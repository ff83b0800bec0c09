package app.address;

import game.GameUtils;

public final class TreeNode {
   public int nodeId;
   public int level;
   public boolean selected;
   public int lastAccess;
   public boolean active;
   public String label;
   public TreeNode[] children;
   public int childCount;
   public TreeNode parent;
   public int sortIndex;
   public int parentId;

   public TreeNode() {
      this.active = true;
   }

   public final int indexOfChild(int id) {
      if(this.children == null) {
         return -1;
      }

      int i;
      for(i = 0; i < this.childCount; ++i) {
         if(this.children[i].nodeId == id) {
            return i;
         }
      }

      return -1;
   }

   public final String getChildLabel(int id) {
      if(this.children != null && id != 0) {
         int i;
         for(i = 0; i < this.childCount; ++i) {
            if(this.children[i].nodeId == id) {
               return this.children[i].label;
            }
         }

         return "(" + this.nodeId + "," + id + ")";
      } else {
         return "";
      }
   }

   public static boolean isSmall(int value) {
      return value < 100;
   }

   public static void sortByLabel(TreeNode[] nodes) {
      int length = nodes.length;
      int i = 0;

      while(i < length) {
         int j;
         for(j = i + 1; j < length; ++j) {
            TreeNode first = nodes[i];
            TreeNode second = nodes[j];
            if(first.label.compareTo(second.label) > 0) {
               nodes[i] = second;
               nodes[j] = first;
            }
         }

         ++i;
      }

   }

   /**
    * Most recently accessed active nodes first; nodes never accessed or inactive go last, ties by label.
    */
   public static void sortByAge(TreeNode[] nodes) {
      int now = GameUtils.currentTimeMillisInt();
      int length = nodes.length;
      int i = 0;

      while(i < length) {
         int j;
         for(j = i + 1; j < length; ++j) {
            TreeNode first = nodes[i];
            TreeNode second = nodes[j];
            int diff = (first.lastAccess == 0 || !first.active?9999999:now - first.lastAccess) - (second.lastAccess == 0 || !second.active?9999999:now - second.lastAccess);
            if(diff == 0) {
               diff = first.label.compareTo(second.label);
            }

            if(diff > 0) {
               nodes[i] = second;
               nodes[j] = first;
            }
         }

         ++i;
      }

   }
}
