/*
 * Hosts the Capacitor bridge and registers VernSecurityPlugin so the web layer can call its
 * methods.
 */
package ru.evretec.helper;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Register plugins before super.onCreate.
		registerPlugin(VernSecurityPlugin.class);
		super.onCreate(savedInstanceState);
	}
}
