/*
 * Hides whether the plugin runs on the bukkit side or the cord side. The constructor takes one
 * main instance and caches its RandomUtils and TaskUtils, and every later method forwards to the
 * matching helper based on the stored flag. After construction exactly one side's three fields are
 * set and the other side's stay null. Any loading failure calls ShutdownUtils.shutdown() before
 * the exception propagates, so a half-built instance is never returned.
 */
package mc.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;

public class PlatformUtils {
    /**
     * True selects the bukkit-package implementations and false the cord-package ones; it is fixed
     * for the life of the object.
     */
    private final boolean checkPlatform;
    private final Main bukkitMain;
    private final cord.chronantivpn.hu.Main cordMain;
    private final RandomUtils bukkitRandomUtils;
    private final cord.chronantivpn.hu.utils.RandomUtils cordRandomUtils;
    private final TaskUtils bukkitTaskUtils;
    private final cord.chronantivpn.hu.utils.TaskUtils cordTaskUtils;

    /**
     * The caller supplies the flag, so main must be the Main class of that side, otherwise
     * ClassCastException is thrown after shutting down.
     */
    public PlatformUtils(final Object main, final boolean checkPlatform) {
        if (main == null) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("PlatformUtils class failed to load!");
        }
        
        this.checkPlatform = checkPlatform;
        
        if (checkPlatform) {
            if (!(main instanceof Main)) {
                ShutdownUtils.shutdown();
                throw new ClassCastException("Main class is not an instance: " + main.getClass().getName());
            }
            
            this.bukkitMain = (Main) main;
            this.bukkitRandomUtils = bukkitMain.getRandomUtils();
            this.bukkitTaskUtils = bukkitMain.getTaskUtils();
            this.cordMain = null;
            this.cordRandomUtils = null;
            this.cordTaskUtils = null;
        } else {
            if (!(main instanceof cord.chronantivpn.hu.Main)) {
                ShutdownUtils.shutdown();
                throw new ClassCastException("Main class is not an instance: " + main.getClass().getName());
            }
            
            this.cordMain = (cord.chronantivpn.hu.Main) main;
            this.cordRandomUtils = cordMain.getRandomUtils();
            this.cordTaskUtils = cordMain.getTaskUtils();
            this.bukkitMain = null;
            this.bukkitRandomUtils = null;
            this.bukkitTaskUtils = null;
        }
        
        // Helpers are read from the main instance only once, so if the main has not created them
        // yet, construction fails here instead of later calls hitting null.
        if ((checkPlatform && (bukkitRandomUtils == null || bukkitTaskUtils == null)) || (!checkPlatform && (cordRandomUtils == null || cordTaskUtils == null))) {
            ShutdownUtils.shutdown();
            throw new NullPointerException("PlatformUtils class failed to load!");
        }
    }
    
    public boolean getPlatform() {
        return checkPlatform;
    }

    public String getCurrentVersion() {
        return checkPlatform ? bukkitMain.DESCRIPTION.getVersion() : cordMain.DESCRIPTION.getVersion();
    }

    /**
     * On the bukkit side the result comes from its TaskUtils. On the cord side the call's outcome
     * is not consulted and true is returned.
     */
    public boolean runTaskAsynchronously(final Runnable code) {
        if (checkPlatform) return bukkitTaskUtils.runTaskAsynchronously(code);
        
        cordTaskUtils.runTaskAsynchronously(code);
        return true;
    }

    /**
     * Logs to the console with no exception attached. Every console overload here passes false as
     * the third argument.
     */
    public void sendError(final String text) {
        if (checkPlatform) {
            bukkitRandomUtils.sendConsoleError(text, null, false);
        } else {
            cordRandomUtils.sendConsoleError(text, null, false);
        }
    }
    
    public void sendError(final String text, final Exception exception) {
        if (checkPlatform) {
            bukkitRandomUtils.sendConsoleError(text, exception, false);
        } else {
            cordRandomUtils.sendConsoleError(text, exception, false);
        }
    }
    
    /**
     * Unlike the other overloads, this one reports to a user rather than the console. The user is
     * an untyped Object so either side's sender type can pass through.
     */
    public void sendError(final Object user, final String text) {
        if (checkPlatform) {
            bukkitRandomUtils.sendError(user, text);
        } else {
            cordRandomUtils.sendError(user, text);
        }
    }

    public boolean hasPermission(final Object user, final String text) {
        return checkPlatform ? bukkitRandomUtils.hasPermission(user, text) : cordRandomUtils.hasPermission(user, text);
    }

    /**
     * Only the bukkit side honours checkSynchronously and can report failure. The cord side runs
     * the consumer at once on the current thread and returns true.
     */
    public <Value> boolean callback(final Consumer<Value> consumer, final Value value, final boolean checkSynchronously) {
        if (checkPlatform) return bukkitRandomUtils.callback(consumer, value, checkSynchronously);
        
        consumer.accept(value);
        return true;
    }

    /**
     * Case-insensitive match against CacheConf.UNKNOWN; a null value yields defaultValue.
     */
    public boolean checkUnknown(final String initialValue, final boolean defaultValue) {
        return equals(initialValue, CacheConf.UNKNOWN, defaultValue);
    }

    /**
     * A null on either side returns defaultValue rather than false, so equals(null, "x", true) is
     * true, while "ABC" and "abc" match. This three-argument method overloads, not overrides,
     * Object.equals.
     */
    public boolean equals(final String initialValue, final String secondValue, final boolean defaultValue) {
        if (initialValue == null || secondValue == null) return defaultValue;

        return initialValue.equalsIgnoreCase(secondValue);
    }
}
