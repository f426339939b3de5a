/*
 * Holds one MultithreadedUASparser built from the ua_data.txt resource and exposes its parse,
 * parseSkipRobot and processRobot as static calls. Every call wraps any failure in
 * RuntimeException.
 */
package pt.sapo.wa.ua;

import cz.mallat.uasparser.MultithreadedUASparser;
import cz.mallat.uasparser.UASparser;
import cz.mallat.uasparser.UserAgentInfo;

import org.caudexorigo.Shutdown;

class UAPHelper
{
   private static final UAPHelper instance = new UAPHelper();

   private UASparser ua_parser;

   private UAPHelper()
   {
      try
      {
         ua_parser = new MultithreadedUASparser(UAPHelper.class.getResourceAsStream("/ua_data.txt"));
      }
      catch (Throwable t)
      {
         // A load failure calls Shutdown.now instead of rethrowing, which leaves ua_parser unset.
         Shutdown.now(t);
      }
   }

   static UserAgentInfo parse(String userAgent)
   {
      try
      {
         return instance.ua_parser.parse(userAgent);
      }
      catch (Throwable t)
      {
         throw new RuntimeException(t);
      }
   }

   static UserAgentInfo parseSkipRobot(String userAgent)
   {
      try
      {
         return instance.ua_parser.parseSkipRobot(userAgent);
      }
      catch (Throwable t)
      {
         throw new RuntimeException(t);
      }
   }

   /**
    * Fills the caller's UserAgentInfo in place instead of returning one. WaUAParser reads isRobot
    * from it afterwards.
    */
   static void processRobot(String userAgent, UserAgentInfo uaInfo)
   {
      try
      {
         instance.ua_parser.processRobot(userAgent, uaInfo);
      }
      catch (Throwable t)
      {
         throw new RuntimeException(t);
      }
   }
}
