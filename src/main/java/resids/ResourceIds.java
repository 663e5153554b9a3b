/*
 * Holds three fixed integer resource ids as public constants, with an empty public constructor.
 */
package resids;

public final class ResourceIds {
    public static final int FIRST_RESOURCE_ID = 2130903091;
    public static final int SECOND_RESOURCE_ID = 2130903644;
    public static final int THIRD_RESOURCE_ID = 2130903880;

    public ResourceIds( ) {
    }
}
