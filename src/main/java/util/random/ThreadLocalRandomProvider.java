package util.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import checks.NullChecks;
import platform.PlatformRandom;

public final class ThreadLocalRandomProvider extends PlatformRandom {

    @Override
    public Random getImpl() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        NullChecks.checkExpressionValue(current, "current()");
        return current;
    }
}
