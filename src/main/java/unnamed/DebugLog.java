/*
 * Prints debug lines to standard output as an elapsed-time stamp, the current thread and the
 * message, flushing after each line.
 */
package unnamed;

public final class DebugLog {
   static {
      new StringBuffer(200);
   }

   private DebugLog() {
   }

   public static void log(String message) {
      String timestamp = formatTimestamp(System.currentTimeMillis());
      System.out.println(timestamp + " " + Thread.currentThread().toString() + " " + message);
      System.out.flush();
   }

   /**
    * Splits milliseconds into unpadded fields. For example, 90061001 becomes "1d:1:1:1.1".
    */
   private static String formatTimestamp(long tick) {
      long millis = tick % 1000L;
      long total;
      long seconds = (total = tick / 1000L) % 60L;
      long minutes = (total /= 60L) % 60L;
      long hours = (total /= 60L) % 24L;
      total /= 24L;
      return total + "d:" + hours + ':' + minutes + ':' + seconds + '.' + millis;
   }
}
