/*
 * Stand-in for ErrorAnalyser of the maker's own utility library org.caudexorigo, which no
 * registry serves. Only the member this project calls.
 */
package org.caudexorigo;

public class ErrorAnalyser
{
   /**
    * Follows getCause() to the innermost cause.
    */
   public static Throwable findRootCause(Throwable t)
   {
      Throwable root = t;

      while (root.getCause() != null && root.getCause() != root)
         root = root.getCause();

      return root;
   }
}
