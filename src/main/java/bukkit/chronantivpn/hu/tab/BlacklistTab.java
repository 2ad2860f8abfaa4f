/*
 * Supplies tab completions for the blacklist command. The first argument lists the add, remove,
 * check and list subcommands the sender may use. The second argument of add, remove or check
 * offers usernames, taken from online players and stored userdata. The third argument of add
 * offers IP addresses. Results are deduplicated through sets, and a missing dependency shuts the
 * server down.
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

public class BlacklistTab implements TabCompleter
{
   private final Server server;
   private final RandomUtils randomUtils;
   private final CreateUserdata createUserdata;
   /**
    * Contains add, remove and check only, so list is offered at the first position but gets no
    * further completion.
    */
   private final List<String> subCommands;

   public BlacklistTab(Main main)
   {
      if(main == null || (server = main.SERVER) == null || (randomUtils = main.getRandomUtils()) == null ||
         (createUserdata = main.getCreateUserdata()) == null)
      {
         ShutdownUtils.shutdown();
         throw new NullPointerException("BlacklistTab class failed to load!");
      }

      subCommands = new ArrayList<>();
      subCommands.add("add");
      subCommands.add("remove");
      subCommands.add("check");
   }

   @Override
   public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] split)
   {
      int checkCommandSize = split.length;
      if(checkCommandSize == 1)
      {
         List<String> subCommands = new ArrayList<>();
         if(randomUtils.hasPermission(sender, "chronantivpn.blacklist.add"))
         {
            subCommands.add("add");
         }

         if(randomUtils.hasPermission(sender, "chronantivpn.blacklist.remove"))
         {
            subCommands.add("remove");
         }

         if(randomUtils.hasPermission(sender, "chronantivpn.blacklist.check"))
         {
            subCommands.add("check");
         }

         if(randomUtils.hasPermission(sender, "chronantivpn.blacklist.list"))
         {
            subCommands.add("list");
         }

         return subCommands;
      }

      String subCommand = split[0];
      // Worked out once from the typed subcommand, for example remove becomes
      // chronantivpn.blacklist.remove, and shared by both branches below. The chronantivpn.*
      // wildcard also passes.
      boolean checkPermission = randomUtils.hasPermission(sender, "chronantivpn.blacklist." + subCommand);

      // The comparison ignores case, and the third token of add is completed with online and
      // stored IP addresses.
      if(checkCommandSize == 3 && subCommand.toLowerCase().equals("add") && checkPermission)
      {
         Set<String> addresses = new HashSet<>();
         server.getOnlinePlayers().forEach(online ->
         {
            // An unresolved socket address yields a null InetAddress, and that player is skipped.
            InetAddress address = online.getAddress().getAddress();
            if(address != null)
            {
               addresses.add(address.getHostAddress());
            }
         });

         createUserdata.getAddresses().forEach(address -> addresses.addAll(address));
         return new ArrayList<>(addresses);
      }

      // A name that is both online and stored in userdata appears only once, because the set
      // removes the duplicate.
      if(checkCommandSize == 2 && CheckSubCommands.checkSubCommands(subCommand, this.subCommands) && checkPermission)
      {
         Set<String> usernames = new HashSet<>();
         server.getOnlinePlayers().forEach(online -> usernames.add(online.getName()));
         createUserdata.getUsernames().forEach(username -> usernames.add(username));

         return new ArrayList<>(usernames);
      }

      // Any other position, or a sender without permission, gets an empty list.
      return new ArrayList<>();
   }
}
