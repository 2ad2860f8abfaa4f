package mc.chronantivpn.hu.utils;

public class KickUtils {
    private final boolean kick;
    private final String reason;

    public KickUtils(final boolean kick, final String reason, final String isocode) {
        this.kick = kick;
        this.reason = reason;
    }

    public boolean checkKick() {
        return kick;
    }

    public String getReason() {
        return reason;
    }
}
