/*
 * Immutable value holding one classification result. The constructor sets a device type and five
 * strings once, the getters return them unchanged, and toString prints all six in one fixed order.
 */
package pt.sapo.wa.ua;

/**
 * The result of a classification. Fields that could not be found are "unknown".
 */
public class WaUAInfo
{
   private final DeviceType deviceType;
   private final String osName;
   private final String osVersion;
   private final String browserName;
   private final String browserVersion;
   private final String browserType;

   /**
    * No argument is checked or defaulted, so a null passed here comes back from its getter and
    * prints as "null".
    */
   public WaUAInfo(DeviceType deviceType, String osName, String osVersion, String browserName, String browserVersion, String browserType)
   {
      this.deviceType = deviceType;
      this.osName = osName;
      this.osVersion = osVersion;
      this.browserName = browserName;
      this.browserVersion = browserVersion;
      this.browserType = browserType;
   }

   public DeviceType getDeviceType()
   {
      return deviceType;
   }

   public String getOsName()
   {
      return osName;
   }

   public String getOsVersion()
   {
      return osVersion;
   }

   public String getBrowserName()
   {
      return browserName;
   }

   public String getBrowserVersion()
   {
      return browserVersion;
   }

   public String getBrowserType()
   {
      return browserType;
   }

   @Override
   public String toString()
   {
      // Tests compare this exact text, so changing labels, order or separators breaks them.
      return "WaUAInfo [deviceType=" + deviceType + ", osName=" + osName + ", osVersion=" + osVersion + ", browserName=" + browserName + ", browserVersion=" + browserVersion + ", browserType=" + browserType + "]";
   }
}
