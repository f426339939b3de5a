/*
 * Merges uasparser results with Da detection into one WaUAInfo. parse first checks for robots,
 * which get a "Robot" entry. Otherwise analyse gets a UserAgentInfo, either from a bounded Guava
 * cache keyed by tokenized user-agent and seeded from uas_cache.ser or by parsing directly, and
 * derives a device type from it. Da is consulted unless that type is pc. Each field then takes the
 * first value that is not "unknown": uasparser wins for OS and browser, Da wins for device type.
 * dumpCache writes the cache to resources so later runs can be seeded from it.
 */
package pt.sapo.wa.ua;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import cz.mallat.uasparser.UserAgentInfo;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.caudexorigo.ErrorAnalyser;
import org.caudexorigo.Shutdown;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaUAParser
{
   private final static String[] tablet_fragments =
   { "ipad", "viewpad", "tablet", "bolt", "xoom", "touchpad", "playbook", "kindle", "gt-p", "gt-i", "sch-i", "sch-t", "mz609", "mz617", "mid7015", "tf101", "g-v", "ct1002", "transformer", "silk", " tab" };

   private final static Logger log = LoggerFactory.getLogger(WaUAParser.class);

   /**
    * The shared all-unknown result for blank input, input with no whitelisted token, and any
    * failure during analysis.
    */
   private final static WaUAInfo void_ua = new WaUAInfo(DeviceType.unknown, "unknown", "unknown", "unknown", "unknown", "unknown");

   private final static WaUAParser instance = new WaUAParser();

   /**
    * Holds at most 100000 entries. A miss parses the raw ua of the key that caused it, so later
    * user agents with the same tokenized form reuse that first result.
    */
   private LoadingCache<TokenizedUAString, UserAgentInfo> cache;

   private WaUAParser()
   {
      CacheLoader<TokenizedUAString, UserAgentInfo> loader = new CacheLoader<TokenizedUAString, UserAgentInfo>()
      {
         @Override
         public UserAgentInfo load(TokenizedUAString tua)
         {
            return UAPHelper.parseSkipRobot(tua.getUa());
         }
      };

      try
      {
         // If building with statistics throws, the cache is built again without them.
         cache = CacheBuilder.newBuilder().recordStats().maximumSize(100000L).build(loader);
      }
      catch (Throwable t)
      {
         cache = CacheBuilder.newBuilder().maximumSize(100000L).build(loader);
      }

      loadCache();
   }

   @SuppressWarnings("unchecked")
   private void loadCache()
   {
      // When the resource is absent, getResourceAsStream returns null and the ObjectInputStream
      // constructor throws. That is caught below, so the cache simply starts empty.
      try (InputStream in = WaUAParser.class.getResourceAsStream("/uas_cache.ser"); ObjectInputStream oin = new ObjectInputStream(in))
      {
         HashMap<TokenizedUAString, UserAgentInfo> map = (HashMap<TokenizedUAString, UserAgentInfo>) oin.readObject();

         cache.putAll(map);

         map.clear();
         map = null;
      }
      catch (Throwable t)
      {
         Throwable root = ErrorAnalyser.findRootCause(t);

         log.warn("Could not load serialized cache: '{}'. Will start with an empty cache.", root.getMessage());
      }
   }

   /**
    * Returns the first value that is not "unknown"; a null counts as chosen. For example,
    * ("unknown", "Linux") gives "Linux".
    */
   private String choose(String... opts)
   {
      for (String value : opts)
      {
         if (!"unknown".equals(value))
            return value;
      }

      return "unknown";
   }

   private WaUAInfo analyse(String userAgent, boolean useCache)
   {
      try
      {
         UserAgentInfo ua;

         if (useCache)
         {
            TokenizedUAString tua = new TokenizedUAString(userAgent);

            // A blank tokenized form means the string has no whitelisted token, so void_ua is
            // returned without any parsing.
            if (StringUtils.isBlank(tua.getTokenizedUa()))
               return void_ua;

            // A loader failure surfaces here as an exception, which the catch below turns into
            // void_ua.
            ua = cache.get(tua);
         }
         else
         {
            ua = UAPHelper.parseSkipRobot(userAgent);
         }

         DeviceType ua_dtype = getUserAgentDeviceType(userAgent, ua);

         WaUAInfo da_ua;

         // For pc the Da lookup is skipped. Since void_ua is all "unknown", every choose below
         // then falls through to the uasparser values.
         if (ua_dtype == DeviceType.pc)
         {
            da_ua = void_ua;
         }
         else
         {
            da_ua = Da.parse(userAgent);
         }

         String os_name = choose(ua.getOsFamily(), da_ua.getOsName());
         String os_version = choose(ua.getOsName(), da_ua.getOsVersion());

         String ua_name = choose(ua.getUaFamily(), da_ua.getBrowserName());
         // The version is cut to its first two dot- or underscore-separated parts, so a value such
         // as "9.0.1" becomes "9.0".
         String ua_version = UAString.minor_version(choose(ua.getUaName(), da_ua.getBrowserVersion()));
         String ua_type = choose(ua.getType(), da_ua.getBrowserType());

         // Prefers Da's device type and falls back to the uasparser-derived one. For example, Da
         // unknown with ua tablet gives tablet.
         DeviceType dtype = DeviceType.valueOf(choose(da_ua.getDeviceType().name(), ua_dtype.name()));

         return new WaUAInfo(dtype, os_name, os_version, ua_name, ua_version, ua_type);
      }
      catch (Throwable error)
      {
         return void_ua;
      }
   }

   private WaUAInfo doParse(String userAgent, boolean useCache)
   {
      try
      {
         // The robot check gets the trimmed string, while analyse gets it untrimmed.
         if (StringUtils.isBlank(userAgent))
            return void_ua;

         UserAgentInfo uaInfo = new UserAgentInfo();
         UAPHelper.processRobot(userAgent.trim(), uaInfo);

         if (uaInfo.isRobot())
         {
            return new WaUAInfo(DeviceType.unknown, "unknown", "unknown", uaInfo.getUaFamily(), uaInfo.getUaName(), "Robot");
         }
         else
         {
            return analyse(userAgent, useCache);
         }
      }
      catch (Throwable t)
      {
         // Any failure here, such as a RuntimeException from processRobot, triggers Shutdown.now;
         // void_ua is returned only if that call comes back.
         Shutdown.now(t);
         return void_ua;
      }
   }

   public static void printCacheStats()
   {
      System.out.println("CacheStats.size: " + instance.cache.size());
      System.out.println(instance.cache.stats());
   }

   /**
    * Checks run in order and the first match decides. First comes uasparser's device type; then a
    * tablet fragment, which gives tablet only with a "Mobile Browser" type and otherwise stops at
    * unknown; then Android without "Mobile Safari"; then a mobile browser. A desktop "Browser"
    * with a known OS gives pc.
    */
   private DeviceType getUserAgentDeviceType(String userAgentUaString, UserAgentInfo ua)
   {
      DeviceType device_type = DeviceType.unknown;
      String userAgentDeviceType = ua.getDeviceType();
      String userAgentUaType = ua.getType();

      if ("Tablet".equals(userAgentDeviceType))
      {
         device_type = DeviceType.tablet;
      }
      else if ("Smartphone".equals(userAgentDeviceType))
      {
         device_type = DeviceType.mobile_phone;
      }
      else if (matchTablet(userAgentUaString))
      {
         if ("Mobile Browser".equals(userAgentUaType))
         {
            device_type = DeviceType.tablet;
         }
      }
      else if (userAgentUaString.contains("Android") && !userAgentUaString.contains("Mobile Safari"))
      {
         // Android without "Mobile Safari" is taken to be a tablet
         device_type = DeviceType.tablet;
      }
      else if ("Mobile Browser".equals(userAgentUaType))
      {
         device_type = DeviceType.mobile_phone;
      }
      else if ("Browser".equals(userAgentUaType))
      {
         if (!"unknown".equals(ua.getOsName()))
         {
            device_type = DeviceType.pc;
         }
      }

      return device_type;
   }

   private boolean matchTablet(String userAgentUaString)
   {
      // Fragments are lowercase and matched anywhere in the string; " tab" keeps its leading space
      // so it matches only at a word start.
      String lower = userAgentUaString.toLowerCase();

      for (String fragment : tablet_fragments)
      {
         if (lower.contains(fragment))
            return true;
      }

      return false;
   }

   public static final WaUAInfo parse(String userAgent, boolean useCache)
   {
      return instance.doParse(userAgent, useCache);
   }

   @SuppressWarnings("unchecked")
   public static void dumpCache()
   {
      try
      {
         // The path is relative to the working directory, so the file lands in the project's
         // resources only when run from the project root.
         ObjectOutputStream oout = new ObjectOutputStream(new FileOutputStream("./src/main/resources/uas_cache.ser"));

         HashMap<TokenizedUAString, UserAgentInfo> map = new HashMap<TokenizedUAString, UserAgentInfo>();

         // Copies into a plain HashMap because loadCache casts what it reads back to HashMap.
         map.putAll(instance.cache.asMap());

         oout.writeObject(map);
         oout.flush();
         oout.close();
      }
      catch (Throwable t)
      {
         Shutdown.now(t);
      }
   }

   public static void main(String[] args)
   {
      // Parses a sample user-agent without the cache.
      WaUAInfo ua = parse("Nokia302/5.0 (14.78) Profile/MIDP-2.1 Configuration/CLDC-1.1 Mozilla/5.0 AppleWebKit/420+ (KHTML, like Gecko) Safari/420+", false);
      System.out.println(ua);
   }
}
