/*
 * Stand-in for MultithreadedUASparser of the uasparser library. UASparser here keeps no state
 * between calls, so it is already safe for calls from several threads.
 */
package cz.mallat.uasparser;

import java.io.IOException;
import java.io.InputStream;

public class MultithreadedUASparser extends UASparser
{
   public MultithreadedUASparser(InputStream in) throws IOException
   {
      super(in);
   }
}
