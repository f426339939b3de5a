/*
 * JUnit checks of Da. They cover how parse turns a user agent into a WaUAInfo, the typed map that
 * getDaProperties returns, which supportsHTML5 branches accept or reject a string, and the tokens
 * that GetDeviceAtlasTokens prints. Output capture uses WaUAParserTest.stdoutOf.
 */
package pt.sapo.wa.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import pt.sapo.wa.ua.tools.GetDeviceAtlasTokens;

public class DaTest
{
   /**
    * Shared by the parse test and the HTML5 test, where it passes by the css property.
    */
   static final String XBOX = "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0; Xbox)";
   static final String IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 6_1 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10B143 Safari/8536.25";

   @Test
   public void parseShortensInternetExplorer()
   {
      // The MSIE token comes back as "IE", with version "IE 9.0". The string carries no recognised
      // OS, so both os fields stay unknown.
      assertEquals("WaUAInfo [deviceType=games_console, osName=unknown, osVersion=unknown, browserName=IE, browserVersion=IE 9.0, browserType=Browser]", Da.parse(XBOX).toString());
      // A plain desktop Linux Firefox string gets no device type from Da.
      assertEquals(DeviceType.unknown, Da.parse("Mozilla/5.0 (X11; Linux x86_64) Firefox/18.0").getDeviceType());
   }

   @Test
   public void flagPriorityAndMissingBrowser()
   {
      // Flagged both phone and tablet.
      assertEquals(DeviceType.mobile_phone, Da.parse("Mozilla/5.0 (Linux; U; Android 4.0.3; en-gb; GT-N7000 Build/IML74K)").getDeviceType());

      // A TV string with no browser product. The os version comes back as name plus number, while
      // browser type stays unknown.
      WaUAInfo tv = Da.parse("Mozilla/5.0 (SMART-TV; Linux; Tizen 2.3) AppleWebKit/538.1 (KHTML, like Gecko)");
      assertEquals(DeviceType.tv, tv.getDeviceType());
      assertEquals("Tizen 2.3", tv.getOsVersion());
      assertEquals("unknown", tv.getBrowserType());
   }

   @Test
   public void propertiesAreTyped()
   {
      // Values keep their JSON types: Boolean, String and Long.
      Map<String, Object> properties = Da.getDaProperties(IPHONE);

      assertEquals(Boolean.TRUE, properties.get("isMobilePhone"));
      assertEquals("iOS", properties.get("osName"));
      // The expected value is the long 320L; an int 320 would box to Integer and never equal the
      // Long.
      assertEquals(320L, properties.get("displayWidth"));
      // A string matching no device gives an empty map, not null.
      assertTrue(Da.getDaProperties("unknown device").isEmpty());
   }

   @Test
   public void supportsHTML5Branches()
   {
      assertTrue("css property", Da.supportsHTML5(XBOX));
      assertTrue("iOS name", Da.supportsHTML5("Mozilla/5.0 (iPod; CPU iPhone OS 4_3 like Mac OS X)"));
      assertTrue("Android list", Da.supportsHTML5("Mozilla/5.0 (Linux; U; Android 2.3.6; GT-S5830)"));
      // Android 1.6 is rejected where 2.3.6 above is accepted.
      assertFalse(Da.supportsHTML5("Mozilla/5.0 (Linux; U; Android 1.6; HTC Magic)"));
      assertFalse(Da.supportsHTML5(WaUAParserTest.CHROME_WIN7.replace("Chrome", "Chromium")));
   }

   @Test
   public void toolPrintsTokensOfNonNumericValues()
   {
      // The tool runs with no arguments; its output is split into lines, one token per line.
      List<String> tokens = Arrays.asList(WaUAParserTest.stdoutOf(() -> GetDeviceAtlasTokens.main(new String[0])).split("\n"));

      assertTrue(tokens.toString(), tokens.containsAll(Arrays.asList("internet", "explorer", "9.0", "developer", "platform", "2.0")));
      // displayWidth is numeric, so its value must not appear as a token.
      assertFalse(tokens.contains("320"));
   }
}
