/*
 * Holds a single named int constant in a final class with no other members.
 */
package values;

public final class AttrValues {
    public static final int ColoredImageLayer = 2130903967;
}
