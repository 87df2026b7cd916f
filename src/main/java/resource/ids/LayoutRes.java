/*
 * Holds one int constant named as a layout resource identifier.
 */
package resource.ids;

public abstract class LayoutRes {
    public static final int layoutId = 2130969358;
}
