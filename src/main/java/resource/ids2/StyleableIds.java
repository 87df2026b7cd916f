/*
 * Holds five small index constants, each 0, 1 or 2 with some values repeated, and seven arrays of
 * integer identifiers. Each array is in ascending order with no repeats inside it, though some
 * identifiers appear in more than one array.
 */
package resource.ids2;

public abstract class StyleableIds {
    @SuppressWarnings("ALL")
    public static final int INDEX_FIRST = 0;

    @SuppressWarnings("ALL")
    public static final int INDEX_SECOND = 1;

    @SuppressWarnings("ALL")
    public static final int INDEX_THIRD = 2;

    @SuppressWarnings("ALL")
    public static final int INDEX_ZERO = 0;

    @SuppressWarnings("ALL")
    public static final int INDEX_ONE = 1;

    public static final int[] ATTRS_GROUP_A = {
            16843173, 16843551, 16844359, 2130968625, 2130969090
    };

    public static final int[] ATTRS_GROUP_B = {
            2130968998, 2130968999, 2130969000, 2130969001, 2130969002, 2130969003, 2130969004
    };

    public static final int[] ATTRS_GROUP_C = {
            16844082, 16844083, 16844095, 16844143, 16844144, 2130968996, 2130969005, 2130969006, 2130969007, 2130969577
    };

    public static final int[] ATTRS_GROUP_D = {
            16842755, 16842960, 16842961
    };

    public static final int[] ATTRS_GROUP_H = {
            16842755, 16842961
    };

    public static final int[] ATTRS_GROUP_K = {
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
    };

    public static final int[] ATTRS_GROUP_L = {
            16843173, 16844052
    };
}
