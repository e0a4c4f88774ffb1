package ru.evretec.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsBridgeWithVernSecurity() {
		// setupActivity takes the activity through create, start and resume, so the bridge and
		// WebView exist before the checks.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertNotNull(activity.getBridge().getPlugin("VernSecurity"));
		assertEquals("http://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
	}
}
