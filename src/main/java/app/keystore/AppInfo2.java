/*
 * Non-instantiable holder whose text is built by passing key-source values through StringDecoder2;
 * describe returns decoded text without reading its Context.
 */
package app.keystore;

import android.content.Context;

public class AppInfo2 {
   private static final String PREFIX = StringDecoder2.decode("", (char) (XorKeyC.nextKey() ^ 0xb6197153), (char) (XorKeyC.nextKey() ^ 0xb61971a3), (char) (CharKeySourceD.nextKey() ^ 0x478fad19));

   private AppInfo2() {}

   public static String describe(Context ctx) {
      return StringDecoder2.decodeText("", (char) (CharKeySourceC.nextKey() ^ 0xc160dc60), (char) (CharKeySource.nextKey() ^ 0xe2ad92d9));
   }
}
