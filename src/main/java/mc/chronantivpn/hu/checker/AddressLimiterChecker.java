/*
 * Tracks the distinct names seen from each address string and decides whether a new name goes over
 * a configured cap. checkAddressCount both tests and records: below the cap it adds the name, and
 * at or above the cap it rejects any name not already listed. Lists are created lazily and kept in
 * a plain, unsynchronized HashMap.
 */
package mc.chronantivpn.hu.checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mc.chronantivpn.hu.createconf.CacheConf;

public class AddressLimiterChecker {

    private final HashMap<String, List<String>> addresses;

    public AddressLimiterChecker() {
        this.addresses = new HashMap<>();
    }

    /*
     *   Limiter
     */

    private List<String> getNameList(String address) {
        // An unknown address gets a fresh list that is not stored, so reading never adds a map
        // entry and setAddressCount has to put the list back.
        return this.addresses.getOrDefault(address, new ArrayList<>());
    }

    public int getAddressCount(String address) {
        return this.getNameList(address).size();
    }

    public boolean checkAddressCount(String address, String name) {
        if (CacheConf.ADDRESS_LIMITER_CHECK) {
            if (this.getAddressCount(address) >= CacheConf.MAX_COUNT) {
                // At the cap, only names already listed pass; with MAX_COUNT 2 and names a and b
                // recorded, c returns true (blocked) and a returns false.
                return !this.getNameList(address).contains(name);
            } else {
                // Below the cap the name is recorded and the call returns false; with the limiter
                // off nothing is recorded at all.
                this.setAddressCount(address, name);
            }
        }
        return false;
    }

    public boolean checkContainsAddress(String address) {
        return !this.getNameList(address).isEmpty();
    }

    public void clearAddressCount(String address) {
        if (this.checkContainsAddress(address)) {
            // Empties the list but keeps the key, so getAddressCount then returns 0.
            this.addresses.get(address).clear();
        }
    }

    public void setAddressCount(String address, String name) {
        List<String> listAddress = this.getNameList(address);
        if (!listAddress.contains(name)) {
            listAddress.add(name);
            this.addresses.put(address, listAddress);
        }
    }

    public String getName(String address) {
        List<String> usernames = this.getNameList(address);
        // An address with no names yields UNKNOWN instead of an empty colored string.
        return usernames.isEmpty() ? CacheConf.UNKNOWN : "§3" + String.join("§f, §3", usernames) + "§f.";
    }

}
