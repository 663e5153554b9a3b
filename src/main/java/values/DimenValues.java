/*
 * Holds three named int constants in a final class with no other members.
 */
package values;

public final class DimenValues {
    public static final int uiContainer = 2131099795;
    public static final int uiControlBar = 2131099796;
    public static final int uiInfoBar = 2131099797;
}
