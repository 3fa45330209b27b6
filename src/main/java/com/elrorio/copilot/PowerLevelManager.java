/*
 * Turns battery broadcasts into three power bands for the native library: above 30, 11–30, and 10
 * or below. A singleton registers one receiver for ACTION_BATTERY_CHANGED and calls setPowerLevel
 * only when entering a new band, once native init has run. The flags record the current band, and
 * charging clears them all.
 */
package com.elrorio.copilot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PowerLevelManager {

    private static PowerLevelManager instance = null;

    private Context context = null;
    private BroadcastReceiver receiver = null;

    /**
     * At most one flag is true, marking the band last reported.
     */
    private boolean atTenPercent = false;
    private boolean atThirtyPercent = false;
    private boolean atOneHundredPercent = false;

    /**
     * These codes are passed to NativeApp.setPowerLevel.
     */
    private final int Power_100Percent = 0;
    private final int Power_30Percent = 1;
    private final int Power_10Percent = 2;

    public class PowerLevelReceiver extends BroadcastReceiver
    {
         @Override
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             if (Intent.ACTION_BATTERY_CHANGED.equals(action) && NativeApp.getNativeApp() != null && NativeApp.getNativeApp().initCalled())
             {
                 // A missing level defaults to 0 and so falls into the 10% band.
                 int newLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                 int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

                 if(status == BatteryManager.BATTERY_STATUS_CHARGING) {
                     atOneHundredPercent = false;
                     atTenPercent = false;
                     atThirtyPercent = false;
                 }
                 else if (newLevel <= 10 && !atTenPercent)
                 {
                     atTenPercent = true;
                     atOneHundredPercent = false;
                     atThirtyPercent = false;

                     NativeApp.setPowerLevel(Power_10Percent);
                 }
                 else if (newLevel > 10 && newLevel <= 30 && !atThirtyPercent)
                 {
                     atThirtyPercent = true;
                     atTenPercent = false;
                     atOneHundredPercent = false;

                     NativeApp.setPowerLevel(Power_30Percent);
                 }
                 else if (newLevel > 30 && !atOneHundredPercent)
                 {
                     NativeApp.setPowerLevel(Power_100Percent);
                     
                     atOneHundredPercent = true;
                     atTenPercent = false;
                     atThirtyPercent = false;                     
                 }
             }
         }
     }

    private PowerLevelManager(Context c) {
        context = c;

        receiver = new PowerLevelReceiver();
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Only the first context is kept; later arguments are ignored.
     */
    public static PowerLevelManager getPowerLevelManager(Context c) {
        if (instance == null) {
            instance = new PowerLevelManager(c);
        }

        return instance;
    }

    /**
     * The singleton stays in place afterwards, so getPowerLevelManager returns this instance
     * without registering the receiver again.
     */
    public void unregister() {
        try {
            context.unregisterReceiver(receiver);
        } catch (RuntimeException ex) {
            // doesn't matter if the receiver was not registered
        }
    }
}
