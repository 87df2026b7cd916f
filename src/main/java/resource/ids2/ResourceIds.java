/*
 * Holds three fixed integer identifiers as compile-time constants.
 */
package resource.ids2;

public abstract class ResourceIds {
    public static final int ID_A = 2131296558;
    public static final int ID_B = 2131296890;
    public static final int ID_C = 2131297026;
}
