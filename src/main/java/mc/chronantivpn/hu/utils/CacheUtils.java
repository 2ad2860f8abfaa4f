/*
 * Wraps one value with a deadline set one hour after construction. Callers can ask whether the
 * entry has gone stale and can show the time left as a colour-coded hours, minutes and seconds
 * string.
 */
package mc.chronantivpn.hu.utils;

import java.util.concurrent.TimeUnit;

public class CacheUtils<Data> {
    private Data value;
    private long expiration;
    private static final long CACHE_EXPIRATION_TIME = TimeUnit.HOURS.toMillis(1);

    public CacheUtils(final Data value) {
        this.value = value;
        this.expiration = System.currentTimeMillis() + CACHE_EXPIRATION_TIME;
    }

    public Data getValue() {
        return value;
    }

    /**
     * True only once the current time is strictly past the deadline, so at the exact deadline
     * millisecond the entry still counts as live.
     */
    public boolean isExpiration() {
        if (System.currentTimeMillis() > this.expiration) return true;
        return false;
    }

    public long getExpiration() {
        return this.expiration;
    }

    public String getExpirationFormatted() {
        // Seconds and minutes are reduced modulo 60 but hours are not, so 3,725,000 ms gives 1
        // hours, 2 minutes, 5 seconds. After expiry the difference is negative and the parts come
        // out zero or negative.
        final long getExpiration = this.expiration - System.currentTimeMillis();
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(getExpiration) % 60;
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(getExpiration) % 60;
        final long hours = TimeUnit.MILLISECONDS.toHours(getExpiration);
        return new StringBuilder()
                .append("§3").append(hours).append(" §bhours§f, ")
                .append("§3").append(minutes).append(" §bminutes§f, ")
                .append("§3").append(seconds).append(" §bseconds")
                .toString();
    }
}
