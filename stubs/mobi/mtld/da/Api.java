/*
 * Stand-in for the licensed DeviceAtlas API, which no registry serves. Only the members this
 * project calls. The tree is plain JSON: "v" lists the property values, and each entry of
 * "devices" has a regex "pattern" and "properties" that give, for each property name, an index
 * into "v".
 */
package mobi.mtld.da;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Api
{
   /**
    * Objects become HashMaps and arrays ArrayLists. Each device's "pattern" is compiled here, once.
    */
   @SuppressWarnings({ "rawtypes", "unchecked" })
   public static HashMap getTreeFromString(String json) throws ParseException
   {
      JSONObject tree = (JSONObject) new JSONParser().parse(json);

      for (Object entry : (List) tree.get("devices"))
         ((Map) entry).put("pattern", Pattern.compile((String) ((Map) entry).get("pattern")));

      return tree;
   }

   /**
    * The properties of every entry whose pattern is found in the user agent, later entries
    * overriding earlier ones; values keep their JSON types.
    */
   @SuppressWarnings("rawtypes")
   public static HashMap<String, Object> getPropertiesAsTyped(HashMap tree, String userAgent)
   {
      HashMap<String, Object> properties = new HashMap<String, Object>();
      List values = (List) tree.get("v");

      for (Object entry : (List) tree.get("devices"))
      {
         Map device = (Map) entry;

         if (((Pattern) device.get("pattern")).matcher(userAgent).find())
         {
            for (Object property : ((Map) device.get("properties")).entrySet())
            {
               Map.Entry p = (Map.Entry) property;
               properties.put((String) p.getKey(), values.get(((Number) p.getValue()).intValue()));
            }
         }
      }

      return properties;
   }
}
