/*
 * Builds an image from a patch resource. Its first byte is the length of a base file name,
 * resolved in the patch's own directory, and its remaining bytes overwrite the base file from
 * offset 37 onward. Any failure along the way returns null.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import unnamed.Image;
import unnamed.ResourceLoader;

public final class ImageLoader {
   public static Image load(String path) {
      try {
         InputStream stream;
         byte[] header = new byte[(stream = ResourceLoader.open(path)).read()];
         stream.read(header);
         byte[] payload = new byte[stream.available()];
         stream.read(payload);
         stream.close();
         String name = new String(header);
         String fullPath = (new StringBuffer()).append(path.substring(0, path.lastIndexOf(47) + 1)).append(name).toString();
         InputStream resourceAsStream;
         byte[] data = new byte[(resourceAsStream = ResourceLoader.open(fullPath)).available()];
         resourceAsStream.read(data);
         resourceAsStream.close();

         // overwrite the base image bytes from offset 37 with the stored payload
         for(int i = 0; i < payload.length; ++i) {
            data[i + 37] = payload[i];
         }

         return Image.load(new ByteArrayInputStream(data));
      } catch (Throwable e) {
         return null;
      }
   }
}
