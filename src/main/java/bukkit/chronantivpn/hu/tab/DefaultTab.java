/*
 * Completes the base command with reload only. It does so only at the first argument and only for
 * senders with the reload permission or the wildcard. Every other position gets an empty list. The
 * constructor shuts the server down if RandomUtils is missing.
 */
package bukkit.chronantivpn.hu.tab;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class DefaultTab implements TabCompleter
{
   private final RandomUtils randomUtils;

   public DefaultTab(Main main)
   {
      if(main == null || (randomUtils = main.getRandomUtils()) == null)
      {
         ShutdownUtils.shutdown();
         throw new NullPointerException("DefaultTab class failed to load!");
      }
   }

   @Override
   public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] split)
   {
      if(split.length == 1)
      {
         // A new list is returned on each call, so callers can change it freely.
         List<String> subCommands = new ArrayList<>();
         if(randomUtils.hasPermission(sender, "chronantivpn.reload"))
         {
            subCommands.add("reload");
         }

         return subCommands;
      }

      return new ArrayList<>();
   }
}
