/*
 * Holds string constants for product alias keys and product names, and builds a lookup from alias
 * key to product name once, when the class loads. The static block reads the public string fields
 * at class initialization and copies their current values into productAliases. Because those
 * fields are not final, reassigning one later does not change the map.
 */
package app.config;

import java.util.HashMap;

public abstract class ProductConfig {

    /**
     * Dongle and projector share one product name, so both of those aliases resolve to
     * "ezcastpro".
     */
    public static String dongleProductName = "ezcastpro";
    public static String projectorProductName = "ezcastpro";
    public static String wireProductName = "ezcastwire";

    /**
     * Alias keys; the static block pairs each one it uses with a name field below, for example
     * musicKey "music" with ezcastmusicName "ezcastmusic".
     */
    public static String mitenorKey = "mitenor";
    public static String chromecastKey = "chromecast";
    public static String demoKey = "demo";
    public static String ezcastproKey = "ezcastpro";
    public static String offlineKey = "offline";
    public static String androidKey = "android";
    public static String musicKey = "music";
    public static String carKey = "car";
    public static String liteKey = "lite";
    public static String tvKey = "tv";
    public static String boxKey = "box";

    public static String dongleKey = "dongle";
    public static String projectorKey = "projector";
    public static String wireKey = "wire";
    public static String mirascreenKey = "mirascreen";

    public static String mitenorName = "mitenor";
    public static String chromecastName = "chromecast";
    public static String demoName = "demo";
    public static String ezcastproName = "ezcastpro";
    public static String offlineName = "offline";
    public static String androidName = "android";
    public static String ezcastmusicName = "ezcastmusic";
    public static String ezcastcarName = "ezcastcar";
    public static String ezcastliteName = "ezcastlite";
    /**
     * The tv and box entries resolve to the same product name as the ezcastpro key itself.
     */
    public static String ezcastproTvName = "ezcastpro";
    public static String ezcastproBoxName = "ezcastpro";

    /**
     * Raw, mutable HashMap from alias key to product name; final fixes only the reference, so
     * callers can still add or replace entries.
     */
    public static final HashMap productAliases;

    static {
        HashMap hashMap = new HashMap();

        hashMap.put(mitenorKey, mitenorName);
        hashMap.put(chromecastKey, chromecastName);
        hashMap.put(demoKey, demoName);
        hashMap.put(ezcastproKey, ezcastproName);
        hashMap.put(offlineKey, offlineName);
        hashMap.put(androidKey, androidName);
        hashMap.put(musicKey, ezcastmusicName);
        hashMap.put(carKey, ezcastcarName);
        hashMap.put(liteKey, ezcastliteName);
        hashMap.put(tvKey, ezcastproTvName);
        hashMap.put(boxKey, ezcastproBoxName);

        // Device-type aliases map to the product-name fields, so "wire" resolves to "ezcastwire"
        // while "dongle" and "projector" resolve to "ezcastpro".
        hashMap.put(dongleKey, dongleProductName);
        hashMap.put(projectorKey, projectorProductName);
        hashMap.put(wireKey, wireProductName);

        // Assigned only after all fourteen distinct keys are inserted, so any reader after class
        // initialization sees the complete map.
        productAliases = hashMap;
    }
}
