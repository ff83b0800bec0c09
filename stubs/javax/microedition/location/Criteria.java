/*
 * Stand-in for javax.microedition.location.Criteria (JSR-179): the accuracy wishes passed to
 * LocationProvider.getInstance. The stand-in keeps them; its single provider serves any wish.
 */
package javax.microedition.location;

public class Criteria {
    private int horizontalAccuracy;
    private int verticalAccuracy;

    public void setHorizontalAccuracy(int accuracy) {
        this.horizontalAccuracy = accuracy;
    }

    public void setVerticalAccuracy(int accuracy) {
        this.verticalAccuracy = accuracy;
    }
}
