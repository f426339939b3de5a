package pt.sapo.wa.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class UAStringTest
{
   @Test
   public void mainPrintsSampleTokens()
   {
      String out = WaUAParserTest.stdoutOf(() -> UAString.main(new String[0]));

      assertTrue(out, out.contains("[mozilla, 4.0, msie, 8.0, windows, nt, 6.0, trident, 4.0]"));
   }

   @Test
   public void tokenizeRules()
   {
      // A version is kept only right after a listed token, and cut to major.minor.
      assertEquals(Arrays.asList("chrome", "24.0", "safari", "537.17"), UAString.tokenize("Foo/1.2 Chrome/24.0.1312.57 Safari/537.17.1 bar"));
      // The trailing part keeps a version with no listed token before it, and any part after one.
      assertEquals(Arrays.asList("1.2"), UAString.tokenize("Foo 1.2.3"));
      assertEquals(Arrays.asList("android", "abc"), UAString.tokenize("Android abc"));
      // Long all-digit parts are not versions.
      assertEquals(Arrays.asList("chrome"), UAString.tokenize("Chrome 123456;"));
   }

   @Test
   public void minorVersion()
   {
      assertEquals("10.6", UAString.minor_version("10_6_8"));
      assertEquals("net4.0c", UAString.minor_version(".net4.0c"));
      assertEquals("abc", UAString.minor_version("abc"));
   }
}
