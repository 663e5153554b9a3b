/*
 * Holds a single named int constant in a final class with no other members.
 */
package ids;

public final class AttrIds {
    public static final int abc_action_bar_up_description = 2130903194;
}
