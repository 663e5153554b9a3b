/*
 * Holds one int resource identifier as a compile-time constant.
 */
package viewmodel;

public final class ResourceIds {
    public static final int RESOURCE_ID = 2131231566;
}
