/*
 * Supplies tab completions for the address limiter command. At the first argument it offers only
 * the subcommands the sender has permission for. At the second argument it offers IP addresses of
 * online players merged with the addresses stored in userdata, and a set removes duplicates. The
 * constructor needs every dependency from Main; if any is null it shuts the server down and
 * throws.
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

import mc.chronantivpn.hu.tab.CheckSubCommands;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class AddressLimiterTab implements TabCompleter
{
   private final Server server;
   private final RandomUtils randomUtils;
   private final CreateUserdata createUserdata;
   /**
    * Holds the full list of valid subcommands, whatever the sender's permissions, and is used to
    * check the typed first argument.
    */
   private final List<String> subCommands;

   public AddressLimiterTab(Main main)
   {
      if(main == null || (server = main.SERVER) == null || (randomUtils = main.getRandomUtils()) == null ||
         (createUserdata = main.getCreateUserdata()) == null)
      {
         ShutdownUtils.shutdown();
         throw new NullPointerException("AddressLimiterTab class failed to load!");
      }

      subCommands = new ArrayList<>();
      subCommands.add("list");
      subCommands.add("clear");
   }

   @Override
   public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] split)
   {
      int checkCommandSize = split.length;
      if(checkCommandSize == 1)
      {
         // This local list hides the field and is built fresh on each call, so every sender sees
         // only the entries they are allowed to use.
         List<String> subCommands = new ArrayList<>();
         if(randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.list"))
         {
            subCommands.add("list");
         }

         if(randomUtils.hasPermission(sender, "chronantivpn.addresslimiter.clear"))
         {
            subCommands.add("clear");
         }

         return subCommands;
      }

      String subCommand = split[0];
      // The permission node is built from the typed text, for example list becomes
      // chronantivpn.addresslimiter.list.
      if(checkCommandSize == 2 && CheckSubCommands.checkSubCommands(subCommand, this.subCommands) &&
         randomUtils.hasPermission(sender, "chronantivpn.addresslimiter." + subCommand))
      {
         Set<String> addresses = new HashSet<>();
         server.getOnlinePlayers().forEach(online ->
         {
            // The socket address can be unresolved, in which case the inner InetAddress is null
            // and that player is skipped.
            InetAddress address = online.getAddress().getAddress();
            if(address != null)
            {
               addresses.add(address.getHostAddress());
            }
         });

         // Each stored entry is itself a collection of addresses, so all of its members are added.
         createUserdata.getAddresses().forEach(address -> addresses.addAll(address));
         return new ArrayList<>(addresses);
      }

      // Any other argument count gives no suggestions.
      return new ArrayList<>();
   }
}
