package app.keystore;

import android.content.Context;
import android.os.PowerManager;

public final class PowerUtils {
    private PowerUtils() {
    }

    public static boolean isBatteryOptimized(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean isInteractive(Context context) {
        return ((PowerManager) context.getSystemService(StringDecoder2.decode("", (char) (CharKeyProvider.charKeyB() ^ 0xe2ad9239), (char) (CharKeyOne.charKeyC() ^ 0xb619718b), (char) (XorKeyD.xorKeyD() ^ 0x478fad1b)))).isInteractive();
    }

}
