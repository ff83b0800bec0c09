package game.UI;

/**
 * Callback invoked with a menu item.
 */
public interface ItemListener {
    void onSelect(MenuItem item);
}
