/*
 * Receives broadcasts and ignores them, since onReceive has an empty body.
 */
package com.valvifen.head.sound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    // Intentionally does nothing
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
