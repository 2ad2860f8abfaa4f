package mc.chronantivpn.hu.tab;

import java.util.List;

public class CheckSubCommands {
    public static boolean checkSubCommands(final String subCommand, final List<String> subCommands) {
        return subCommands.contains(subCommand);
    }
}
