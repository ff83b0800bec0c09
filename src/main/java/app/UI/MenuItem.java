package app.UI;

import app.StringResources;

import javax.microedition.lcdui.Image;

/**
 * The constructors without a sub-menu leave subMenu null; color and index start at -1.
 */
public class MenuItem {
  public MenuItem(ItemList subMenu, int type, int value, String label) {
    this.color = -1;
    this.subMenu = null;
    this.checked = false;
    this.enabled = true;
    this.hidden = false;
    this.filteredOut = false;
    this.highlighted = false;
    this.type = type;
    this.value = value;
    this.label = label;
    this.subMenu = subMenu;
  }

  public MenuItem(ItemList subMenu) {
    // The sub-menu's menuId serves as both type and value, and its caption as the label.
    this(subMenu, subMenu.menuId, subMenu.menuId, subMenu.caption);
  }

  public MenuItem(int type, int value, String label, int index, int flags, String detail, int linkTarget) {
    this.color = -1;
    this.subMenu = null;
    this.checked = false;
    this.enabled = true;
    this.hidden = false;
    this.filteredOut = false;
    this.highlighted = false;
    this.type = type;
    this.value = value;
    this.label = label;
    this.index = index;
    this.flags = flags;
    this.detail = detail;
    this.extra = linkTarget;
    // Hidden from the start when the flags masked with 0x1000000f equal 10, or when bit 131072 is
    // set.
    if ((this.flags & 0x1000000f) == 10 || (this.flags & 131072) != 0) {
      this.hidden = true;
    }
  }

  public MenuItem(int type, int labelId, int detailId, char hotKey) {
    this(type, textOf(labelId), 0);
    this.hotKey = hotKey;
    this.subtitle = textOf(labelId);
    this.detail = textOf(detailId);
  }

  public MenuItem(int type, String label, char hotKey, int flags) {
    this(type, label, flags);
    this.hotKey = hotKey;
    this.subtitle = label;
  }

  public MenuItem(int type, String label, char hotKey) {
    this(type, label, hotKey, 0);
  }

  public MenuItem(int type, char hotKey) {
    this(type, textOf(type), hotKey, 0);
  }

  /**
   * The third argument goes into flags, not into the extra field.
   */
  public MenuItem(int type, char hotKey, int extra) {
    this(type, textOf(type), hotKey, extra);
  }

  /**
   * linkTarget is stored in extra; value is 0.
   */
  public MenuItem(int type, String label, int index, String detail, int linkTarget) {
    this(type, 0, label, index, 0, detail, linkTarget);
  }

  public MenuItem(int type, String label, String detail, int linkTarget) {
    this(type, 0, label, -1, 0, detail, linkTarget);
  }

  /**
   * value is fixed at -1 for this form.
   */
  public MenuItem(int type, String label, int index, int flags, String detail) {
    this(type, -1, label, index, flags, detail, 0);
  }

  public MenuItem(int type, int value, String label, int flags) {
    this(type, value, label, -1, flags, null, 0);
  }

  /**
   * value equals type, as in every constructor using identity.
   */
  public MenuItem(int type, String label, int flags) {
    this(type, identity(type), label, -1, flags, null, 0);
  }

  public MenuItem(int type, String label) {
    this(type, identity(type), label, -1, 0, null, 0);
  }

  public MenuItem(int type, int value, int labelTextId, int flags) {
    this(type, value, textOf(labelTextId), -1, flags, null, 0);
  }

  public MenuItem(int type, int flags) {
    this(type, identity(type), textOf(type), -1, flags, null, 0);
  }

  public MenuItem(int type) {
    this(type, identity(type), textOf(type), -1, 0, null, 0);
  }

  /**
   * type, value and flags stay 0 and label stays null.
   */
  public MenuItem() {
    this.color = -1;
    this.subMenu = null;
    this.checked = false;
    this.enabled = true;
    this.hidden = false;
    this.filteredOut = false;
    this.highlighted = false;
  }

  public final boolean isVisible() {
    if (!this.hidden && !this.filteredOut) {
      return true;
    }
    return false;
  }

  public final boolean isSelectable() {
    // Type -1, or masked flags equal to 5, makes the item unselectable even when visible.
    if (this.type != -1 && (this.flags & 0x1000000f) != 5) {
      return true;
    }
    return false;
  }

  public static int identity(int x) {
    return x;
  }

  public static String textOf(int res) {
    return StringResources.getString(res);
  }

  /**
   * Gives "label (subtitle)" or "label, subtitle"; a null or empty subtitle returns label alone,
   * which may itself be null.
   */
  public final String getCaption(boolean withParentheses) {
    if (this.subtitle != null && this.subtitle.length() != 0) {
      if (withParentheses) {
        return new StringBuffer().append(this.label).append(" (").append(this.subtitle).append(")").toString();
      }
      return new StringBuffer().append(this.label).append(", ").append(this.subtitle).toString();
    }
    return this.label;
  }

  public final boolean isActive() {
    if (!this.hidden && !this.filteredOut) {
      return true;
    }
    return false;
  }

  public String toString() {
    return this.label;
  }

  public int type;
  public int value;
  public int flags;
  public int extra;
  public String label;
  public String detail;
  public String subtitle;
  public String altLabel;
  public int index = -1;
  public int color;
  public ItemList subMenu;
  public Image icon;
  public int matchPos;
  public int matchStart;
  public int fittedWidth;
  public String fittedLabel;
  public boolean checked;
  public boolean enabled;
  public boolean hidden;
  public boolean filteredOut;
  public boolean highlighted;
  public char hotKey;
}
