/*
 * Stand-in for UASparser of the uasparser library: the served one has no parseSkipRobot and its
 * processRobot is protected. Only the members this project calls.
 *
 * Rules are read from tab-separated lines "section, regex, values...", '#' starting a comment:
 *   robot    regex  family  name
 *   browser  regex  family  name  type
 *   os       regex  family  name
 *   device   regex  type
 * In each section the first rule whose regex is found in the user agent wins, and "$1" to "$9"
 * in its values stand for the regex groups.
 */
package cz.mallat.uasparser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UASparser
{
   // Never changed after the constructor, so calls from several threads are safe.
   private final List<String[]> rules = new ArrayList<String[]>();
   private final List<Pattern> patterns = new ArrayList<Pattern>();

   public UASparser(InputStream in) throws IOException
   {
      BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      String line;

      while ((line = reader.readLine()) != null)
      {
         if (line.isBlank() || line.startsWith("#"))
            continue;

         String[] rule = line.split("\t+");
         rules.add(rule);
         patterns.add(Pattern.compile(rule[1]));
      }

      reader.close();
   }

   public UserAgentInfo parse(String userAgent)
   {
      UserAgentInfo info = new UserAgentInfo();
      processRobot(userAgent, info);

      if (!info.isRobot())
         process(userAgent, info);

      return info;
   }

   public UserAgentInfo parseSkipRobot(String userAgent)
   {
      UserAgentInfo info = new UserAgentInfo();
      process(userAgent, info);
      return info;
   }

   public void processRobot(String userAgent, UserAgentInfo info)
   {
      String[] v = match("robot", userAgent);

      if (v != null)
      {
         info.robot = true;
         info.type = "Robot";
         info.uaFamily = v[0];
         info.uaName = v[1];
      }
   }

   private void process(String userAgent, UserAgentInfo info)
   {
      String[] v = match("browser", userAgent);

      if (v != null)
      {
         info.uaFamily = v[0];
         info.uaName = v[1];
         info.type = v[2];
      }

      v = match("os", userAgent);

      if (v != null)
      {
         info.osFamily = v[0];
         info.osName = v[1];
      }

      v = match("device", userAgent);

      if (v != null)
         info.deviceType = v[0];
   }

   /**
    * The values of the first rule of the section found in the user agent, or null.
    */
   private String[] match(String section, String userAgent)
   {
      for (int i = 0; i < rules.size(); i++)
      {
         String[] rule = rules.get(i);
         Matcher m = patterns.get(i).matcher(userAgent);

         if (rule[0].equals(section) && m.find())
         {
            String[] values = new String[rule.length - 2];

            for (int j = 0; j < values.length; j++)
            {
               values[j] = rule[j + 2];

               for (int g = m.groupCount(); g > 0; g--)
                  values[j] = values[j].replace("$" + g, m.group(g) == null ? "" : m.group(g));
            }

            return values;
         }
      }

      return null;
   }
}
