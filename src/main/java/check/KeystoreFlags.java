package check;

import android.os.Build;

public final class KeystoreFlags {

    // The Android keystore can hold the key from API 23 on
    public static boolean encrypted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
}
