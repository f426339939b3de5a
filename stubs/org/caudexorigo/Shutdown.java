/*
 * Stand-in for Shutdown of the maker's own utility library org.caudexorigo, which no registry
 * serves. Only the member this project calls.
 */
package org.caudexorigo;

public class Shutdown
{
   /**
    * Prints the error to standard error and ends the JVM with a non-zero status.
    */
   public static void now(Throwable t)
   {
      t.printStackTrace();
      System.exit(1);
   }
}
