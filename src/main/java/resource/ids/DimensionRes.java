/*
 * Holds three int constants named as dimension resource identifiers.
 */
package resource.ids;

public abstract class DimensionRes {
    public static final int dimenSmall = 2131165370;
    public static final int dimenMedium = 2131165371;
    public static final int dimenLarge = 2131165372;
}
