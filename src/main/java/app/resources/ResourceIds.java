/*
 * Holds one static final int constant for use by other code.
 */
package app.resources;

public abstract class ResourceIds {
    public static final int defaultScriptRes = 2131297021;
}
