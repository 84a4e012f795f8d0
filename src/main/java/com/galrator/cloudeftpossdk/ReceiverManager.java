package com.galrator.cloudeftpossdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers system broadcast receivers on one context and unregisters only those it registered,
 * so a second unregister of the same receiver does nothing.
 */
class ReceiverManager {

    private final Context context;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    private ReceiverManager(Context context) {
        this.context = context;
    }

    static ReceiverManager init(Context context) {
        return new ReceiverManager(context);
    }

    void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    void unregisterReceiver(BroadcastReceiver receiver) {
        if (receivers.remove(receiver)) {
            context.unregisterReceiver(receiver);
        }
    }
}
