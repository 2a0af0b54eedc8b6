/*
 * Keeps one lazily created shared instance that records what the static Bluetooth callbacks
 * report. Each state callback logs a fixed word and overwrites the stored state, while each
 * received message is logged and appended in arrival order. Every static method goes through
 * getInstance, so the first callback creates the instance.
 */
package com.galridex.gameengine;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's bridge that hands Bluetooth events to the game. With no game here, each callback logs
 * what it reports and keeps it: the current Bluetooth state and the messages received, in order.
 */
public class CommonFunction {
    private static CommonFunction instance;

    /**
     * The pending notifications as (key, value) pairs; null until the app holds a list.
     */
    public List<Pair<String, String>> _notifList = null;
    /**
     * Null until the first state callback, and only the latest word is kept.
     */
    String bluetoothState = null;
    final List<String> bluetoothMessages = new ArrayList<String>();

    /**
     * Synchronized, so concurrent first calls still make only one instance.
     */
    public static synchronized CommonFunction getInstance() {
        if (instance == null) {
            instance = new CommonFunction();
        }
        return instance;
    }

    public static void onBluetoothStarted() {
        setBluetoothState("started");
    }

    public static void onBluetoothFailPowerOff() {
        setBluetoothState("power off");
    }

    public static void onBluetoothFailUnsupported() {
        setBluetoothState("unsupported");
    }

    public static void onBluetoothFailUnknown() {
        setBluetoothState("unknown");
    }

    public static void onBluetoothReceivedMsg(String msg) {
        Log.d("CommonFunction", "Bluetooth message: " + msg);
        getInstance().bluetoothMessages.add(msg);
    }

    private static void setBluetoothState(String state) {
        Log.d("CommonFunction", "Bluetooth " + state);
        getInstance().bluetoothState = state;
    }
}
