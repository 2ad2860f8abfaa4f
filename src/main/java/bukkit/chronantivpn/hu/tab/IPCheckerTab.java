/*
 * Completes the IP checker command's first argument with the addresses of online players plus
 * every address stored in userdata. It does this only for senders holding chronantivpn.checker or
 * the wildcard. A set removes duplicates, and any other position or sender gets an empty list.
 */
package bukkit.chronantivpn.hu.tab;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.createconf.CreateUserdata;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.ShutdownUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class IPCheckerTab implements TabCompleter
{
   private final Server server;
   private final RandomUtils randomUtils;
   private final CreateUserdata createUserdata;

   public IPCheckerTab(Main main)
   {
      if(main == null || (server = main.SERVER) == null || (randomUtils = main.getRandomUtils()) == null ||
         (createUserdata = main.getCreateUserdata()) == null)
      {
         ShutdownUtils.shutdown();
         throw new NullPointerException("IPCheckerTab class failed to load!");
      }
   }

   @Override
   public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] split)
   {
      if(split.length == 1 && randomUtils.hasPermission(sender, "chronantivpn.checker"))
      {
         Set<String> addresses = new HashSet<>();
         server.getOnlinePlayers().forEach(online ->
         {
            // Null when the player's socket address is unresolved; such players add nothing.
            InetAddress address = online.getAddress().getAddress();
            if(address != null)
            {
               addresses.add(address.getHostAddress());
            }
         });

         // Each stored entry is a collection of addresses, and all of its members are merged into
         // the set.
         createUserdata.getAddresses().forEach(address -> addresses.addAll(address));
         return new ArrayList<>(addresses);
      }

      return new ArrayList<>();
   }
}
