/*
 * Stand-in for UserAgentInfo of the uasparser library: the served one is not Serializable. Only
 * the members this project calls; UASparser fills the fields.
 */
package cz.mallat.uasparser;

import java.io.Serializable;

public class UserAgentInfo implements Serializable
{
   private static final long serialVersionUID = 1L;

   boolean robot;
   String type = "unknown";
   String uaFamily = "unknown";
   String uaName = "unknown";
   String osFamily = "unknown";
   String osName = "unknown";
   String deviceType = "unknown";

   public UserAgentInfo()
   {
   }

   public boolean isRobot()
   {
      return robot;
   }

   public String getType()
   {
      return type;
   }

   public String getUaFamily()
   {
      return uaFamily;
   }

   public String getUaName()
   {
      return uaName;
   }

   public String getOsFamily()
   {
      return osFamily;
   }

   public String getOsName()
   {
      return osName;
   }

   public String getDeviceType()
   {
      return deviceType;
   }
}
