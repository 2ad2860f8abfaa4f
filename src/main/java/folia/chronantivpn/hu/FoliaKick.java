package folia.chronantivpn.hu;

import bukkit.chronantivpn.hu.Main;

import mc.chronantivpn.hu.createconf.CacheConf;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

// The Folia and Paper path of RandomUtils.disconnect: Folia lets only the player's own thread kick the player
public class FoliaKick
{
   public static void foliaKick(Player user, String reason)
   {
      Component message = Component.text(CacheConf.CUSTOM_KICK.replace("%reason%", reason));
      user.getScheduler().run(Main.getInstance(), task -> user.kick(message), null);
   }
}
