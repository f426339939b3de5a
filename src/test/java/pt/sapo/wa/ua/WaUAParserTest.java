/*
 * JUnit checks of WaUAParser. They cover parse with the cache on and off, the order in which a
 * device type is picked, robots and blank or null input, the sample printed by main, and dumpCache
 * with printCacheStats. stdoutOf is shared with DaTest and UAStringTest for capturing printed
 * output.
 */
package pt.sapo.wa.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Assume;
import org.junit.Test;

import cz.mallat.uasparser.UserAgentInfo;

public class WaUAParserTest
{
   /**
    * Also reused by DaTest, which renames Chrome to Chromium in it.
    */
   static final String CHROME_WIN7 = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.17 (KHTML, like Gecko) Chrome/24.0.1312.57 Safari/537.17";

   /**
    * Swaps System.out for an in-memory buffer while run executes. The finally block restores it
    * even if run throws, so later tests print normally. Because System.out is global, output from
    * any thread during the call lands in the buffer.
    */
   static String stdoutOf(Runnable run)
   {
      PrintStream out = System.out;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();

      try
      {
         System.setOut(new PrintStream(bytes, true));
         run.run();
      }
      finally
      {
         System.setOut(out);
      }

      // Decoded with the platform default charset.
      return bytes.toString();
   }

   @Test
   public void parsesWithAndWithoutCache()
   {
      String expected = "WaUAInfo [deviceType=pc, osName=Windows, osVersion=Windows 7, browserName=Chrome, browserVersion=Chrome 24.0, browserType=Browser]";

      assertEquals(expected, WaUAParser.parse(CHROME_WIN7, true).toString());
      // The cache is a map keyed by TokenizedUAString, as the dump test reads back. The version-25
      // string below must get its own key rather than this entry.
      assertEquals(expected, WaUAParser.parse(CHROME_WIN7, false).toString());
      // Another version of a listed browser must not share the cache entry.
      assertEquals("Chrome 25.0", WaUAParser.parse(CHROME_WIN7.replace("Chrome/24", "Chrome/25"), true).getBrowserVersion());
   }

   @Test
   public void deviceTypeBranchOrder()
   {
      // Each row pairs a user agent with the expected DeviceType name and hits one branch. The
      // cases are iPad and Xoom as tablets, an Android phone, a Windows tablet string stopping at
      // unknown, Nexus 7 Chrome as a tablet, FreeBSD Firefox as unknown, and an iPod as
      // media_player.
      String[][] cases =
      {
            { "Mozilla/5.0 (iPad; CPU OS 6_0 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10A5355d Safari/8536.25", "tablet" },
            { "Mozilla/5.0 (Linux; U; Android 4.0.4; en-us; GT-S7562 Build/IMM76I) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30", "mobile_phone" },
            { "Mozilla/5.0 (Linux; U; Android 3.2; en-us; Xoom Build/HTK75D) AppleWebKit/534.13 (KHTML, like Gecko) Version/4.0 Safari/534.13", "tablet" },
            // A tablet fragment with a desktop browser type stops at unknown.
            { "Mozilla/5.0 (compatible; MSIE 10.0; Windows NT 6.2; ARM; Trident/6.0; Touch; Tablet PC 2.0)", "unknown" },
            { "Mozilla/5.0 (Linux; Android 4.1.1; Nexus 7 Build/JRO03D) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19", "tablet" },
            // A desktop browser on an OS the parser does not know is not a pc.
            { "Mozilla/5.0 (X11; FreeBSD amd64; rv:17.0) Gecko/20100101 Firefox/17.0", "unknown" },
            // Da's device type wins over the parser's Smartphone.
            { "Mozilla/5.0 (iPod touch; CPU iPhone OS 7_0 like Mac OS X) AppleWebKit/537.51.1 (KHTML, like Gecko) Version/7.0 Mobile/11A465 Safari/9537.53", "media_player" } };

      for (String[] c : cases)
         assertEquals(c[0], c[1], WaUAParser.parse(c[0], false).getDeviceType().name());
   }

   @Test
   public void robotsAndBlankInput()
   {
      // The robot rule fills browser name and type, but the device type stays unknown.
      WaUAInfo bot = WaUAParser.parse("Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)", true);
      assertEquals("Googlebot", bot.getBrowserName());
      assertEquals("Robot", bot.getBrowserType());
      assertEquals(DeviceType.unknown, bot.getDeviceType());

      String unknown = "WaUAInfo [deviceType=unknown, osName=unknown, osVersion=unknown, browserName=unknown, browserVersion=unknown, browserType=unknown]";
      // Whitespace-only and null input both give all six fields unknown, with or without the
      // cache.
      assertEquals(unknown, WaUAParser.parse("  ", true).toString());
      assertEquals(unknown, WaUAParser.parse(null, false).toString());
   }

   @Test
   public void mainPrintsNokiaAsPhoneWithDaFilledOs()
   {
      // With no arguments, main classifies a built-in Nokia sample. The expected os fields come
      // from Da, and the browser name from the parser.
      String out = stdoutOf(() -> WaUAParser.main(new String[0]));

      assertTrue(out, out.contains("deviceType=mobile_phone, osName=Series 40, osVersion=Series 40 Developer Platform 2.0, browserName=Nokia Browser"));
   }

   @Test
   @SuppressWarnings("unchecked")
   public void dumpCacheWritesParsedEntries() throws Exception
   {
      // A relative path, so the test relies on the working directory being the project root.
      File file = new File("src/main/resources/uas_cache.ser");
      // Skipped when the file already exists, so a hand-made dump is neither overwritten nor
      // deleted below.
      Assume.assumeFalse("keeps a cache dumped by hand", file.exists());
      String firefox = "Mozilla/5.0 (Windows NT 6.1; rv:18.0) Gecko/20100101 Firefox/18.0.1";
      // Parsing with the cache on puts this entry in the cache that dumpCache writes.
      WaUAParser.parse(firefox, true);

      try
      {
         WaUAParser.dumpCache();

         // The file holds one serialized map. The lookup uses a freshly built key, so it relies on
         // TokenizedUAString comparing equal by value.
         try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
         {
            Map<TokenizedUAString, UserAgentInfo> map = (Map<TokenizedUAString, UserAgentInfo>) in.readObject();
            assertEquals("Firefox 18.0.1", map.get(new TokenizedUAString(firefox)).getUaName());
         }
      }
      finally
      {
         // Deleted even on failure, so the assumption above still holds on the next run.
         file.delete();
      }

      // printCacheStats output must begin with the size label.
      assertTrue(stdoutOf(WaUAParser::printCacheStats).startsWith("CacheStats.size: "));
   }
}
