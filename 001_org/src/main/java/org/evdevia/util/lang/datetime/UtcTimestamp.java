/*
 * Holds a point in time as UTC milliseconds since the epoch. It starts at the clock reading taken
 * when the object is created and can be set directly.
 */
package org.evdevia.util.lang.datetime;

import java.util.TimeZone;

public class UtcTimestamp
{
   /**
    * Both constructors take the current time from this initializer.
    */
   private long utcMillis = System.currentTimeMillis();

   public UtcTimestamp()
   {
      super();
   }
   
   public UtcTimestamp (TimeZone tz)
   {
      // the time zone is ignored
   }

   public long getUtcMillis()
   {
      return utcMillis;
   }

   public void setUtcMillis(long utcMillis)
   {
      this.utcMillis = utcMillis;
   }



}
