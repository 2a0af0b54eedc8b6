/*
 * On creation, hands this activity and the prefix to the Bluetooth singleton. Only the first
 * initialize takes effect, so a recreated activity does not set Bluetooth up again.
 */
package com.galridex.efbcard;

import android.app.Activity;
import android.os.Bundle;

import com.galridex.gameengine.Bluetooth;

/**
 * The launcher activity. It sets up Bluetooth, which scans for services whose UUID starts with
 * SERVICE_UUID_PREFIX.
 */
public class AppActivity extends Activity {
    public static final String SERVICE_UUID_PREFIX = "EFBC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bluetooth.getInstance().initialize(this, SERVICE_UUID_PREFIX);
    }
}
