package folia.chronantivpn.hu;

import bukkit.chronantivpn.hu.Main;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.List;

// The Folia and Paper path of StartUtils.isValidDescription: the plugin.yml values through Paper's PluginMeta
public class FoliaDescription
{
   private static PluginMeta getPluginMeta()
   {
      return Main.getInstance().getPluginMeta();
   }

   public static List<String> getAuthors()
   {
      return getPluginMeta().getAuthors();
   }

   public static String getMain()
   {
      return getPluginMeta().getMainClass();
   }

   public static String getName()
   {
      return getPluginMeta().getName();
   }

   public static String getVersion()
   {
      return getPluginMeta().getVersion();
   }
}
