/*
 * Drives the VernSecurity plugin end to end under Robolectric by posting bridge messages into the
 * WebView's androidBridge interface, then parsing the last JavaScript the bridge evaluated. Every
 * test starts from a fresh activity with the in-memory keystore provider registered and the
 * biometric manager reporting that it can authenticate. Helpers drain the main looper until an
 * answer or a biometric prompt appears. They mimic leaving the app by pausing the activity,
 * advancing the clock and resuming it. The tests cover availability, the stored biometric
 * preference, authenticate outcomes, FLAG_SECURE, and the lock that follows a pause of five
 * minutes or more.
 */
package ru.evretec.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.WindowManager;

import com.getcapacitor.MessageHandler;

import java.security.Security;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidkeystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/** Drives VernSecurity as the web layer does: through the bridge's androidBridge interface. */
@RunWith(RobolectricTestRunner.class)
public class VernSecurityPluginTest {
    /**
     * Answers come back as calls of this form; answer strips this prefix and the closing
     * parenthesis to leave the JSON argument.
     */
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    private ActivityController<MainActivity> controller;
    private ShadowWebView webView;
    /**
     * Numbers callback ids so every send in a test has a distinct id that answer can match.
     */
    private int callbacks;

    @Before
    public void start() {
        // The device has its keystore before the app runs.
        Security.addProvider(new AndroidKeyStoreProvider());
        deviceCanAuthenticate(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = shadowOf(controller.get().getBridge().getWebView());
    }

    /**
     * Sets the result the shadowed BiometricManager reports; tests flip it mid-test to simulate a
     * device losing or regaining the ability.
     */
    private void deviceCanAuthenticate(boolean can) {
        BiometricManager manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(manager)).setCanAuthenticate(can);
    }

    private String send(String method, String options) {
        // The id keeps its quotes, for example "cb3" on the third call, so it can be spliced into
        // the message JSON and searched for in the evaluated JavaScript.
        String id = "\"cb" + ++callbacks + "\"";
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\","
                + "\"callbackId\":" + id + ",\"pluginId\":\"VernSecurity\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        return id;
    }

    /**
     * Polls up to 500 times at 10 ms (about 5 s), running pending main-looper work each round; on
     * timeout it returns silently, so callers assert afterwards.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the bridge hands back to the web layer for this call. */
    private JSONObject answer(String id) throws Exception {
        // String.valueOf turns a null (nothing evaluated yet) into "null", so contains never
        // throws while waiting.
        await(() -> String.valueOf(webView.getLastEvaluatedJavascript()).contains(id));
        String js = webView.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith(FROM_NATIVE) && js.contains(id));
        // For window.Capacitor.fromNative({...}) this keeps the text from just past the prefix up
        // to, but not including, the final ")".
        return new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
    }

    /** The resolved value under key, or the rejection's message. */
    private Object call(String method, String options, String key) throws Exception {
        JSONObject r = answer(send(method, options));
        // The result is a Boolean on success and a String message on rejection, which is why tests
        // compare it with assertEquals against either.
        return r.getBoolean("success") ? r.getJSONObject("data").get(key) : r.getJSONObject("error").get("message");
    }

    private boolean available() throws Exception {
        return (Boolean) call("isAvailable", "{}", "available");
    }

    private BiometricPrompt awaitPrompt() throws InterruptedException {
        await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        assertNotNull("no prompt shown", ShadowBiometricPrompt.getCurrentPrompt());
        return ShadowBiometricPrompt.getCurrentPrompt();
    }

    private void cancelPrompt() {
        // Ends the shown prompt as if the user cancelled, then runs the plugin's resulting
        // callbacks on the main looper.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pauseFor(Duration pause) {
        // Clears any earlier prompt first, so a stale one is never mistaken for a lock prompt
        // raised by this resume.
        ShadowBiometricPrompt.reset();
        controller.pause();
        // The clock moves only while the activity is paused; the lock tests treat this as the
        // pause length measured on resume.
        ShadowSystemClock.advanceBy(pause);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void isAvailableNeedsDeviceAndPreference() throws Exception {
        assertTrue(available());
        deviceCanAuthenticate(false);
        assertFalse(available());
    }

    @Test
    public void setBiometricEnabledStoresPreference() throws Exception {
        // A stored false makes isAvailable report false even though the device can authenticate.
        assertEquals(false, call("setBiometricEnabled", "{\"enabled\":false}", "enabled"));
        assertFalse(available());
        // A missing value counts as true.
        assertEquals(true, call("setBiometricEnabled", "{}", "enabled"));
        assertTrue(available());
    }

    @Test
    public void storeThatCannotOpenRejectsWritesAndCountsAsEnabled() throws Exception {
        // Without the provider the secure store cannot open: the write is rejected with
        // "secure-store-failed" and the preference reads as enabled.
        Security.removeProvider("AndroidKeyStore");
        assertEquals("secure-store-failed", call("setBiometricEnabled", "{\"enabled\":false}", "enabled"));
        assertTrue(available());
    }

    @Test
    public void authenticateShowsPromptAndResolvesOnSuccess() throws Exception {
        // The reason becomes the prompt's subtitle, while the title stays fixed.
        String id = send("authenticate", "{\"reason\":\"Войти\"}");
        BiometricPrompt prompt = awaitPrompt();
        assertEquals("Вернадский", prompt.getTitle());
        assertEquals("Войти", prompt.getSubtitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(answer(id).getJSONObject("data").getBoolean("authenticated"));
    }

    @Test
    public void authenticateRejectsCancelledOnErrorWithDefaultReason() throws Exception {
        String id = send("authenticate", "{}");
        assertEquals("Подтвердите вход", awaitPrompt().getSubtitle());
        cancelPrompt();
        assertEquals("cancelled", answer(id).getJSONObject("error").getString("message"));
        // A cancelled authenticate call only rejects; unlike a dismissed lock prompt, it does not
        // send the app to the background.
        assertFalse(shadowOf(controller.get()).isTaskMovedToBack());
    }

    @Test
    public void authenticateRejectsUnavailableWhenDeviceCannot() throws Exception {
        deviceCanAuthenticate(false);
        // The call is rejected before any prompt appears, so call returns the rejection message.
        assertEquals("unavailable", call("authenticate", "{}", "authenticated"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void setScreenshotProtectionTogglesFlagSecure() throws Exception {
        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        assertEquals(true, call("setScreenshotProtection", "{\"enabled\":true}", "enabled"));
        // Masking with FLAG_SECURE isolates that one bit of the window flags.
        assertEquals(secure, controller.get().getWindow().getAttributes().flags & secure);
        assertEquals(false, call("setScreenshotProtection", "{\"enabled\":false}", "enabled"));
        assertEquals(0, controller.get().getWindow().getAttributes().flags & secure);
    }

    @Test
    public void pauseOfFiveMinutesLocksAndShorterDoesNot() throws Exception {
        // Boundary: 5 min minus 1 ms raises no prompt, while exactly 5 min shows the lock prompt
        // with its own subtitle.
        pauseFor(Duration.ofMinutes(5).minusMillis(1));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        pauseFor(Duration.ofMinutes(5));
        assertEquals("Подтвердите вход после паузы", awaitPrompt().getSubtitle());
    }

    @Test
    public void lockStaysAfterErrorAndClearsAfterSuccess() throws Exception {
        pauseFor(Duration.ofMinutes(10));
        awaitPrompt();
        cancelPrompt();
        // A dismissed lock prompt leaves nothing open: the app goes to the background.
        assertTrue(shadowOf(controller.get()).isTaskMovedToBack());
        // After a cancel the lock stays pending, so even a 1 s pause brings the prompt back.
        pauseFor(Duration.ofSeconds(1));
        awaitPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Runs the success callback so the lock is cleared before the next pause, after which a 1
        // s pause shows nothing.
        shadowOf(Looper.getMainLooper()).idle();
        pauseFor(Duration.ofSeconds(1));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void noLockWithPreferenceOff() throws Exception {
        // The result is ignored; only the stored false matters for the lock.
        call("setBiometricEnabled", "{\"enabled\":false}", "enabled");
        pauseFor(Duration.ofMinutes(10));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void deviceThatCannotAuthenticateClearsLock() throws Exception {
        pauseFor(Duration.ofMinutes(10));
        awaitPrompt();
        cancelPrompt();
        deviceCanAuthenticate(false);
        // Resuming while the device cannot authenticate drops the pending lock, so once the
        // ability returns a short pause shows no prompt.
        pauseFor(Duration.ofSeconds(1));
        deviceCanAuthenticate(true);
        pauseFor(Duration.ofSeconds(1));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }
}
