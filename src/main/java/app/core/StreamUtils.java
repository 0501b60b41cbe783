package app.core;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils
{
   /**
    * Copies in 1 KB chunks. Neither stream is closed here, and any exception ends the copy and
    * is rethrown unchecked.
    */
   public static void copyStream(final InputStream inputStream, final OutputStream outputStream) {
      try {
         final byte[] buffer = new byte[1024];
         int read;
         while ((read = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, read);
         }
      }
      catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }
   
}
