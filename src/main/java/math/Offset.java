/*
 * Mutable holder for an integer pair dx and dy, without behavior.
 */
package math;

public final class Offset
{
    public int dx;

    public int dy;
}
// Offset
