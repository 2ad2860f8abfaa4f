/*
 * Resolves and caches host address strings for connections, validates typed IPv4 strings, and
 * flags addresses that are blocked or that changed for a username or UUID. The async
 * getHostAddress overloads run the lookup through PlatformUtils and hand the string to a consumer.
 * isUnresolved runs validation first and then the block check. The block check reads cacheSection
 * entries that validation writes only for addresses that passed, so the two must run in that
 * order. The maps are ConcurrentHashMaps, and nothing in this class removes entries from them.
 */
package mc.chronantivpn.hu.checker;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import static mc.chronantivpn.hu.createconf.CacheConf.*;
import mc.chronantivpn.hu.utils.CacheUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;
import mc.chronantivpn.hu.utils.ShutdownUtils;

public class IPChecker {

    private final PlatformUtils platformUtils;
    /**
     * Host strings keyed by address; stale entries are overwritten on the next lookup, not
     * removed.
     */
    private final ConcurrentHashMap<InetAddress, CacheUtils<String>> cacheAddress;
    /**
     * First octet of each address that passed validation, read by checkServerhost.
     */
    private final ConcurrentHashMap<String, String> cacheSection;
    /**
     * First address recorded for each username or UUID key.
     */
    private final ConcurrentHashMap<String, String> inetAddress;

    public IPChecker(PlatformUtils platformUtils) {
        this.platformUtils = platformUtils;
        if (this.platformUtils == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("IPChecker class failed to load!");
        }
        this.cacheAddress = new ConcurrentHashMap<>();
        this.cacheSection = new ConcurrentHashMap<>();
        this.inetAddress = new ConcurrentHashMap<>();
    }

    /*
     *   Address
     */

    public boolean getHostAddress(InetSocketAddress address, Consumer<String> consumer, boolean checkSynchronously) {
        return this.getHostAddress(address.getAddress(), consumer, checkSynchronously);
    }

    public String getHostAddress(InetSocketAddress address) {
        return this.getHostAddress(address.getAddress());
    }

    public boolean getHostAddress(InetAddress address, Consumer<String> consumer, boolean checkSynchronously) {
        if (address != null) {
            // Returns what runTaskAsynchronously reports; a null address schedules nothing,
            // returns false and never calls the consumer.
            return this.platformUtils.runTaskAsynchronously(() ->
                    this.platformUtils.callback(consumer, this.getHostAddress(address), checkSynchronously));
        }
        return false;
    }

    public String getHostAddress(InetAddress address) {
        if (address == null) {
            return UNKNOWN;
        }

        CacheUtils<String> cachedValue = this.cacheAddress.get(address);
        // An expired entry falls through and is replaced by the fresh value below.
        if (cachedValue != null && ! cachedValue.isExpiration()) {
            return cachedValue.getValue();
        }

        String hostname = address.getHostAddress();
        this.cacheAddress.put(address, new CacheUtils<>(hostname));
        return hostname;
    }

    /*
     *   Unresolved
     */

    public boolean[] isUnresolved(Object user, String address, boolean command, boolean enabled) {
        // Index 0 is the invalid flag and index 1 the blocked flag; array initializers evaluate
        // left to right, so cacheSection is filled before checkBlockedAddress reads it.
        return new boolean[] {
                this.checkInvalidAddress(user, address, command, enabled),
                this.checkBlockedAddress(user, address, command, enabled)
        };
    }

    private boolean checkInvalidAddress(Object user, String address, boolean command, boolean enabled) {
        if (this.checkInvalidHostAddress(user, address, enabled)) {
            return true;
        }

        // A trailing dot was rejected earlier because split drops trailing empty strings, so
        // "1.2.3.4." would otherwise give four sections.
        String[] sections = address.split("\\.");
        if (this.checkInvalidSectionAddress(user, address, sections, enabled)) {
            return true;
        }

        if (this.checkInvalidFormatAddress(user, address, enabled)) {
            return true;
        }

        this.cacheSection.put(address, sections[0]);
        return false;
    }

    private boolean checkInvalidHostAddress(Object user, String address, boolean enabled) {
        // Null and blank are tested first so no other method is called on a null address.
        if (address == null || address.trim().isEmpty()) {
            this.sendError(user, YOU_DIDN_T_ENTER_AN_IP_ADDRESS, enabled);
            return true;
        } else if (address.equals(UNKNOWN)) {
            this.sendError(user, A_NULL_IP_ADDRESS_WAS_DETECTED, enabled);
            return true;
        } else if (address.endsWith(".")) {
            this.sendError(user, CANNOT_END_WITH_A_DOT, enabled);
            return true;
        }

        return false;
    }

    private boolean checkInvalidSectionAddress(Object user, String address, String[] sections, boolean enabled) {
        if (sections.length != 4) {
            this.sendError(user, IP_ADDRESS_MUST_INCLUDE_FOUR_SECTIONS, enabled);
            return true;
        }

        for (String number : sections) {
            try {
                // An empty section, as in "1..2.3", throws NumberFormatException; "-1" parses and
                // fails the range test instead.
                int numb = Integer.parseInt(number);
                if (numb < 0 || numb > 255) {
                    this.sendError(user, IP_ADDRESSES_CAN_HAVE_VALUES_BETWEEN, enabled);
                    return true;
                }
            } catch (NumberFormatException ex) {
                this.sendError(user, IP_ADDRESSES_MUST_CONSIST_OF_NUMERICAL_VALUES, enabled);
                return true;
            }
        }

        return false;
    }

    private boolean checkInvalidFormatAddress(Object user, String address, boolean enabled) {
        try {
            // For a numeric dotted string getByName only checks the literal and does no name
            // lookup.
            InetAddress.getByName(address);
        } catch (SecurityException ex) {
            this.sendError(user, IP_ADDRESS_FORMAT_IS_INCORRECT, enabled);
            return true;
        } catch (UnknownHostException ex) {
            this.sendError(user, INETADDRESS_NOT_FOUND, enabled);
            return true;
        }

        return false;
    }

    /*
     *   Blocked
     */

    private boolean checkBlockedAddress(Object user, String address, boolean command, boolean enabled) {
        // The section is only cached for addresses that passed validation
        String section = address == null ? null : this.cacheSection.get(address);
        return section != null && (!command && LOCALHOST ? this.checkLocalhost(user, address, enabled) :
                this.checkServerhost(user, address, section, enabled));
    }

    private boolean checkLocalhost(Object user, String address, boolean enabled) {
        if (!address.equals("127.0.0.1")) {
            this.sendError(user, NOT_LOCALHOST_IP_ADDRESS, enabled);
            return true;
        }

        return false;
    }

    private boolean checkServerhost(Object user, String address, String section, boolean enabled) {
        if (address.equals(section + "." + section + "." + section + "." + section)) {
            this.sendError(user, THE_IP_ADDRESS_IS_BANNED, enabled);
            return true;
        } else if (address.startsWith("192.168.") || address.startsWith("127.") ||
                address.startsWith("172.16.") || address.startsWith("10.")) {
            this.sendError(user, THE_LOCAL_IP_ADDRESS_IS_BANNED, enabled);
            return true;
        } else if (address.startsWith("192.0.2.")) {
            this.sendError(user, THE_TEST_IP_ADDRESS_IS_BANNED, enabled);
            return true;
        }

        return false;
    }

    private void sendError(Object user, String error, boolean enabled) {
        // With enabled false the checks run silently and only the boolean result is used.
        if (enabled) {
            this.platformUtils.sendError(user, error);
        }
    }

    /*
     *   Address CHANGE
     */

    private boolean checkCHANGE(String address, String value) {
        // With switching off every call reports no change and records nothing.
        if (!SWITCH_ADDRESS) {
            return false;
        }

        // The first address stays stored, so later calls compare against it and returning to it
        // clears the flag.
        if (!this.inetAddress.containsKey(value)) {
            this.inetAddress.put(value, address);
            return false;
        }

        return !this.inetAddress.get(value).equals(address);
    }

    public boolean checkCHANGE(String address, String username, String uuid) {
        // Short-circuits: once the username shows a change, the UUID is neither checked nor
        // recorded in that call.
        return this.checkCHANGE(address, username) || this.checkCHANGE(address, uuid);
    }

}
