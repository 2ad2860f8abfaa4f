package bukkit.chronantivpn.hu.consolefilter;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;

/**
 * Keeps the server's own echo of the kick screen out of the console,
 * since KickMethods and CustomKickMethods already log one line for each kick.
 */
public class ConsoleFilter extends AbstractFilter {

    public ConsoleFilter() {
        ((Logger) LogManager.getRootLogger()).addFilter(this);
    }

    @Override
    public Result filter(LogEvent event) {
        String message = event.getMessage() == null ? null : event.getMessage().getFormattedMessage();
        if (message == null || CacheConf.CUSTOM_KICK == null) return Result.NEUTRAL;

        message = stripColor(message);
        for (String part : CacheConf.CUSTOM_KICK.split("%reason%")) {
            part = stripColor(part).trim();
            if (!part.isEmpty() && message.contains(part)) return Result.DENY;
        }
        return Result.NEUTRAL;
    }

    private String stripColor(String text) {
        return text.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
    }
}
