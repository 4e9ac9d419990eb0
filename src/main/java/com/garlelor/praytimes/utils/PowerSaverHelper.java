package com.garlelor.praytimes.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Builds the intent that asks the system to leave this app out of battery optimisation, so the
 * prayer alarms fire on time.
 */
public class PowerSaverHelper {

    /**
     * Returns the request for this app while it is optimised, the system's settings screen when it
     * is already left out and settingsScreen asks for it, and null otherwise (also before M).
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static Intent prepareIntentForWhiteListingOfBatteryOptimization(Context context, boolean settingsScreen) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return null;
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null)
            return null;
        if (!pm.isIgnoringBatteryOptimizations(packageName))
            return new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName));
        if (settingsScreen)
            return new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        return null;
    }
}
