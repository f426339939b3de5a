/*
 * Reduces a user-agent string to a list of whitelisted tokens plus the version numbers that
 * directly follow them. The whitelist is read once from wa_valid_tokens.txt when the class loads.
 * tokenize lowercases the input, splits it into pieces, shortens numeric pieces to major.minor
 * with minor_version, and keeps a piece if it is whitelisted or if it is version-like and comes
 * right after a kept whitelisted piece. The result is the cache key used by TokenizedUAString.
 */
package pt.sapo.wa.ua;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.caudexorigo.Shutdown;

public class UAString
{
   private static final Set<String> valid_tokens = new HashSet<String>();

   static
   {
      try
      {
         // Blank lines are skipped, but lines are not trimmed or lowercased, so an entry must
         // exactly match a lowercased piece to ever be found.
         BufferedReader reader = new BufferedReader(new InputStreamReader(WaUAParser.class.getResourceAsStream("/wa_valid_tokens.txt")));
         String token = null;

         while ((token = reader.readLine()) != null)
         {
            if (StringUtils.isNotBlank(token))
               valid_tokens.add(token);
         }

         reader.close();
      }
      catch (Throwable t)
      {
         Shutdown.now(t);
      }

      System.out.println("UAString.valid_tokens: " + valid_tokens.size());
   }

   public static List<String> tokenize(String userAgent)
   {
      List<String> tokens = new ArrayList<String>();
      char chars[] = userAgent.toLowerCase().toCharArray();
      StringBuilder sb = new StringBuilder();

      boolean is_after_valid_token = false;

      // Any character other than a letter, digit, '.' or '_' ends a piece. For example,
      // "Mozilla/4.0 (compatible; MSIE 8.0;" yields the pieces "mozilla", "4.0", "compatible",
      // "msie" and "8.0".
      for (char c : chars)
      {
         if (Character.isLetterOrDigit(c) || c == '.' || c == '_')
         {
            sb.append(c);
         }
         else
         {
            String part0 = sb.toString();

            if (StringUtils.isNotBlank(part0))
            {
               // Only pieces starting with a digit are shortened in the loop. For example,
               // "2.0.50727" becomes "2.0".
               String part = (Character.isDigit(part0.charAt(0))) ? minor_version(part0) : part0;

               if (valid_tokens.contains(part))
               {
                  tokens.add(part);
                  is_after_valid_token = true;
               }
               else
               {
                  // A version is kept only directly after a whitelisted piece: with "msie"
                  // whitelisted, "msie" then "8.0" keeps both. Any piece that is not whitelisted
                  // resets the flag, so two versions in a row keep only the first.
                  if (is_after_valid_token && isVersionToken(part))
                  {
                     tokens.add(part);
                  }

                  is_after_valid_token = false;
               }
            }

            sb = new StringBuilder();
         }
      }

      // Handle the part left in the buffer after the last separator
      String part0 = sb.toString();

      // This buffer is non-empty only when the string ends with a piece character. Unlike the
      // loop, the last piece always goes through minor_version, and a version-like last piece is
      // kept even with no whitelisted piece before it.
      if (StringUtils.isNotBlank(part0))
      {
         String part = minor_version(part0);

         if (valid_tokens.contains(part) || isVersionToken(part))
         {
            tokens.add(part);
            is_after_valid_token = valid_tokens.contains(part);
         }
         else
         {
            if (is_after_valid_token)
               tokens.add(part);

            is_after_valid_token = false;
         }
      }

      return tokens;
   }

   /**
    * True only for strings of digits and dots. A run without dots may have at most 5 characters
    * and a dotted one at most 10: "8.0" and "50727" pass, "123456" fails.
    */
   private static boolean isVersionToken(String part)
   {
      char chars[] = part.toLowerCase().toCharArray();
      boolean is_all_digits = true;
      boolean isVersion = true;

      for (char c : chars)
      {
         if (c == '.')
         {
            is_all_digits = false;
         }
         else if (!Character.isDigit(c))
         {
            isVersion = false;
            break;
         }
      }

      if (is_all_digits && (chars.length > 5))
         return false;

      if (!is_all_digits && (chars.length > 10))
         return false;

      return isVersion;
   }

   /**
    * Splits on '_' and '.', drops empty pieces, and joins the first two with '.'. With fewer than
    * two pieces the input is returned unchanged. For example, "10_6_8" gives "10.6",
    * "5.15.26.45268" gives "5.15", and "2" stays "2".
    */
   protected static String minor_version(String ua_part)
   {
      char chars[] = ua_part.toCharArray();

      StringBuilder sb = new StringBuilder();
      List<String> a_str = new ArrayList<String>();

      for (char c : chars)
      {
         if ((c == '_') || (c == '.'))
         {
            String part = sb.toString();

            if (StringUtils.isNotBlank(part))
            {
               a_str.add(part);
            }

            sb = new StringBuilder();
         }
         else
         {
            sb.append(c);
         }
      }

      String part = sb.toString();

      if (StringUtils.isNotBlank(part))
         a_str.add(part);

      if (a_str.size() < 2)
      {
         return ua_part;
      }
      else
      {
         return new StringBuilder().append(a_str.get(0)).append(".").append(a_str.get(1)).toString();
      }
   }

   public static void main(String[] args)
   {
      String s = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0; Trident/4.0; BTRS105626; GTB7.5; SLCC1; .NET CLR 2.0.50727; .NET CLR 3.0.30729; InfoPath.2; .NET CLR 3.5.30729; .NET4.0C; BRI/2; AskTbAVR-3/5.15.26.45268)";

      System.out.println(s);

      System.out.println(UAString.tokenize(s));
   }
}
