/*
 * Reads lookup JSON for an address and applies configured rules. These cover an exception list, a
 * country whitelist, VPN and proxy classification, and whether the country code for a name or UUID
 * changed. The type, proxy and isocode fields are read through JsonFetcher.getResult, and the
 * lists and switches come from CacheConf.
 */
package mc.chronantivpn.hu.checker;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import static mc.chronantivpn.hu.createconf.CacheConf.*;
import mc.chronantivpn.hu.fetcher.JsonFetcher;
import mc.chronantivpn.hu.utils.ShutdownUtils;

public class VPNChecker {

    private final JsonFetcher jsonFetcher;
    /**
     * First ISO code recorded for each name or UUID key.
     */
    private final ConcurrentHashMap<String, String> isocode;

    public VPNChecker(JsonFetcher jsonFetcher) {
        this.jsonFetcher = jsonFetcher;
        if (this.jsonFetcher == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("VPNChecker class failed to load!");
        }
        this.isocode = new ConcurrentHashMap<>();
    }

    /*
     *   Blacklist
     */

    public List<String> getException() {
        return EXCEPTION;
    }

    public boolean checkException(String address) {
        return this.getException().contains(address);
    }

    public List<String> getIsoCodeWhitelist() {
        return ISOCODE;
    }

    public boolean checkCOUNTRY(String iso) {
        // With the country check off, no ISO code is reported as blocked.
        if (! ISOCODE_CHECK) {
            return false;
        }
        return !this.getIsoCodeWhitelist().contains(iso);
    }

    public boolean checkUseVPN(JsonObject json, String address) {
        String result = this.jsonFetcher.getResult(json, address, "type");

        // Returns true only when checkResult matches none of wireless, residential or business for
        // the type field.
        return !this.jsonFetcher.checkResult(result,     "wireless", true) &&
               !this.jsonFetcher.checkResult(result, "residential", true) &&
               !this.jsonFetcher.checkResult(result,    "business", true);
    }

    public boolean checkUsePROXY(JsonObject json, String address) {
        String result = this.jsonFetcher.getResult(json, address, "proxy");

        // Any result that checkResult does not match to "no" counts as a proxy.
        return !this.jsonFetcher.checkResult(result, "no", true);
    }

    public String getIsoCode(JsonObject json, String address) {
        return this.jsonFetcher.getResult(json, address, "isocode");
    }

    /*
     *   ISOCODE CHANGE
     */

    private boolean checkCHANGE(String iso, String value) {
        if (!SWITCH_ISOCODE) {
            return false;
        }

        // The first ISO code stays stored, so later codes are compared against it and going back
        // to it clears the flag.
        if (!this.isocode.containsKey(value)) {
            this.isocode.put(value, iso);
            return false;
        }

        return !this.isocode.get(value).equals(iso);
    }

    public boolean checkCHANGE(String iso, String name, String uuid) {
        // Short-circuits: once the name shows a change, the UUID is neither checked nor recorded
        // in that call.
        return this.checkCHANGE(iso, name) || this.checkCHANGE(iso, uuid);
    }

}
