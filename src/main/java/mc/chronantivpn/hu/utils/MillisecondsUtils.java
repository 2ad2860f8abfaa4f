package mc.chronantivpn.hu.utils;

public class MillisecondsUtils {
    public static long getMilliseconds(final long startMilliseconds) {
        return System.currentTimeMillis() - startMilliseconds;
    }
}
