/*
 * Holds a single named int constant in a final class with no other members.
 */
package ids;

public final class StyleIds {
    public static final int BottomSheet_Behavior = 2131886378;
}
