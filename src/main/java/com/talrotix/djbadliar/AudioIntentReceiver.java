/*
 * Receives broadcasts but takes no action on them, since onReceive has an empty body.
 */
package com.talrotix.djbadliar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
