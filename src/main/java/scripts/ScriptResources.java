package scripts;

import com.lorsato.miraapp.R;

/**
 * The raw scripts injected into the web pages.
 */
public class ScriptResources {
    public static final int core = R.raw.core;
    public static final int extra = R.raw.extra;
    public static final int fallback = R.raw.fallback;
    public static final int base = R.raw.base;
    public static final int aiur = R.raw.aiur;
}
