package app.UI;

/**
 * Callback invoked with a menu item.
 */
public interface ItemListener {
    void handleEvent(MenuItem item);
}
