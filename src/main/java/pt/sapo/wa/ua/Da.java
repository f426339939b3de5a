/*
 * Loads a device-detection tree from the da.json classpath resource once into a singleton and
 * answers static user-agent queries against it. parse reads typed properties, picks a device type
 * from boolean flags in a fixed priority, and formats the OS and browser as "name version".
 * getDaProperties returns the raw property map. supportsHTML5 tries CSS feature flags first, then
 * substring matches on the user-agent. Failures while loading or parsing are wrapped in
 * RuntimeException.
 */
package pt.sapo.wa.ua;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import mobi.mtld.da.Api;

import org.apache.commons.lang3.StringUtils;

public class Da
{

   private static final Charset UTF8 = Charset.forName("utf-8");
   /**
    * Built during class initialization, so a missing or unparsable da.json makes the first use of
    * any static method fail.
    */
   private final static Da instance = new Da();
   /**
    * Built once in the constructor and passed to every Api lookup afterwards.
    */
   private final HashMap tree;

   public Da()
   {
      try
      {
         String json = toString(Da.class.getResourceAsStream("/da.json"), UTF8);

         tree = Api.getTreeFromString(json);
      }
      catch (Throwable t)
      {
         throw new RuntimeException(t);
      }
   }

   /**
    * Reads the whole stream into one string, and the try-with-resources closes the stream even
    * when a read fails.
    */
   private String toString(InputStream in, Charset cs) throws IOException
   {
      StringBuilder out = new StringBuilder();
      // Decode through a reader so multi-byte characters split across reads stay intact
      try (Reader reader = new InputStreamReader(in, cs))
      {
         char[] buf = new char[4096];
         int count;

         while ((count = reader.read(buf)) != -1)
            out.append(buf, 0, count);
      }

      return out.toString();
   }

   /**
    * Returns the first non-null value as a string, or "unknown" when all values are null or none
    * are given. The callers here pass a single value, so it only turns a missing property into
    * "unknown".
    */
   private String coalesce(Object... values)
   {
      for (Object s : values)
         if (s != null)
            return s.toString();

      return "unknown";
   }

   private WaUAInfo doParse(String uastring)
   {
      try
      {
         HashMap<String, Object> pmap = Api.getPropertiesAsTyped(tree, uastring);

         // A missing flag counts as false. A present flag is cast to Boolean, so a value of any
         // other type throws and is rethrown below.
         boolean isMobilePhone = (pmap.get("isMobilePhone") == null) ? false : (Boolean) pmap.get("isMobilePhone");
         boolean isTablet = (pmap.get("isTablet") == null) ? false : (Boolean) pmap.get("isTablet");

         boolean isGamesConsole = (pmap.get("isGamesConsole") == null) ? false : (Boolean) pmap.get("isGamesConsole");
         boolean isMediaPlayer = (pmap.get("isMediaPlayer") == null) ? false : (Boolean) pmap.get("isMediaPlayer");
         boolean isSetTopBox = (pmap.get("isSetTopBox") == null) ? false : (Boolean) pmap.get("isSetTopBox");
         boolean isTV = (pmap.get("isTV") == null) ? false : (Boolean) pmap.get("isTV");

         DeviceType deviceType = DeviceType.unknown;
         String browser_type = "unknown";

         // The first true flag wins, in this order: phone, tablet, games console, media player,
         // set-top box, TV. For example, a device with both isMobilePhone and isTablet set is
         // reported as mobile_phone.
         if (isMobilePhone)
         {
            deviceType = DeviceType.mobile_phone;
            browser_type = "Mobile Browser";
         }
         else if (isTablet)
         {
            deviceType = DeviceType.tablet;
            browser_type = "Mobile Browser";
         }
         else if (isGamesConsole)
         {
            deviceType = DeviceType.games_console;
            browser_type = "Browser";
         }
         else if (isMediaPlayer)
         {
            deviceType = DeviceType.media_player;
            browser_type = "Browser";
         }
         else if (isSetTopBox)
         {
            deviceType = DeviceType.set_top_box;
            browser_type = "Browser";
         }
         else if (isTV)
         {
            deviceType = DeviceType.tv;
            browser_type = "Browser";
         }

         String osName = coalesce(pmap.get("osName"));
         String osVersion = getVersion(osName, coalesce(pmap.get("osVersion")));

         // For example, a browserName of "Internet Explorer" becomes "IE", and with version "9"
         // getVersion then yields "IE 9".
         String browserName = StringUtils.replace(coalesce(pmap.get("browserName")), "Internet Explorer", "IE");
         String browserVersion = getVersion(browserName, coalesce(pmap.get("browserVersion")));

         // Checks the raw property, not the coalesced name. A device with a type flag set but no
         // browser name still ends with browser type "unknown".
         if (pmap.get("browserName") == null)
            browser_type = "unknown";

         return new WaUAInfo(deviceType, osName, osVersion, browserName, browserVersion, browser_type);
      }
      catch (Throwable t)
      {
         throw new RuntimeException(t);
      }
   }

   private static final String[] html5_props =
   { "css.animations", "css.columns", "css.transforms", "css.transitions" };
   private static final String[] html5_devices_ios =
   { "iPad", "iPhone", "iPod" };
   /**
    * Each Android version is listed with both '+' and space separators. Because matching uses
    * plain contains, "Android 4" also matches "Android 4.0.3".
    */
   private static final String[] html5_devices_android =
		   { "Chrome", "Android+2.1", "Android 2.1","Android+2.2", "Android 2.2", "Android+2.3", "Android 2.3", "Android+3", "Android 3", "Android+4", "Android 4" };

   private Map<String, Object> doGetDaProperties(String uastring)
   {
      return Api.getPropertiesAsTyped(tree, uastring);
   }

   /**
    * Returns true on the first hit among three checks, in this order: any listed CSS property
    * whose value reads as true; any iOS device name; and, only if the string contains "Android",
    * any listed Android fragment. The substring tests are case-sensitive.
    */
   private boolean doSupportsHTML5(String uastring)
   {
      Map<String, Object> all_properties = doGetDaProperties(uastring);

      for (String prop : html5_props)
      {
         Object value = all_properties.get(prop);

         if (value == null)
            continue;

         String svalue = value.toString();

         // Boolean.parseBoolean accepts "true" in any letter case and treats everything else, such
         // as "1", as false.
         if (Boolean.parseBoolean(svalue))
         {
            return true;
         }
      }

      for (String dev : html5_devices_ios)
      {
         if (uastring.contains(dev))
            return true;
      }

      // For example, "Linux; Android 2.3.6" matches "Android 2.3", while "Android 2.0" matches
      // nothing here and returns false unless a CSS flag was true.
      if (uastring.contains("Android"))
      {
         for (String dev : html5_devices_android)
         {
            if (uastring.contains(dev))
               return true;
         }
      }

      return false;
   }

   /**
    * For example, ("Windows", "7") gives "Windows 7", ("Windows", "unknown") gives "Windows", and
    * an unknown name gives "unknown" whatever the version.
    */
   private String getVersion(String name, String version)
   {
      if ("unknown".equals(name))
         return "unknown";

      if ("unknown".equals(version))
         return name;

      return name + " " + version;
   }

   public static WaUAInfo parse(String uastring)
   {
      return instance.doParse(uastring);
   }

   public static Map<String, Object> getDaProperties(String uastring)
   {
      return instance.doGetDaProperties(uastring);
   }

   public static boolean supportsHTML5(String uastring)
   {
      return instance.doSupportsHTML5(uastring);
   }
}
