/*
 * Holds two named int constants in a final class with no other members.
 */
package ids;

public final class ColorIds {
    public static final int design_password_eye = 2131034155;
    public static final int design_visibility = 2131034156;
}
