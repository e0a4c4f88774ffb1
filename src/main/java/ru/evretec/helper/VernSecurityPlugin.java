/*
 * Exposes device-unlock and screen-capture controls to the web layer, and adds a lock after a long
 * pause. The biometric preference is read from and written to an encrypted preference file; if the
 * key is missing or the store fails to open, the preference counts as enabled. JS calls and the
 * lifecycle hooks both use showPrompt; a JS call passes its PluginCall, and the resume hook passes
 * null. The pause and resume hooks share pausedAt and lockedByTimeout with the prompt callback,
 * and only a successful authentication clears the lock.
 */
package ru.evretec.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.view.WindowManager;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.Executor;

/**
 * Native security bridge for the Вернадский app (Android).
 *
 * JS API (window.Capacitor.Plugins.VernSecurity):
 *   isAvailable()                -> { available: boolean }
 *   setBiometricEnabled({enabled})-> { enabled }   store user preference
 *   authenticate({reason})       -> resolves { authenticated: true } | rejects
 *   setScreenshotProtection({enabled}) -> { enabled }  FLAG_SECURE on/off
 *
 * Lock policy: store the biometric preference in EncryptedSharedPreferences
 * (AES256-GCM via Android Keystore). On resume, if the app was backgrounded for >= 5 min, require a
 * fresh biometric.
 */
@CapacitorPlugin(name = "VernSecurity")
public class VernSecurityPlugin extends Plugin {

    private static final String STORE = "vern_secure";
    private static final String KEY_BIO_ENABLED = "biometric_enabled";
    private static final long LOCK_TIMEOUT_MS = 5 * 60 * 1000;

    /**
     * Zero means no pause has been recorded. Resume resets it to zero, so a resume without a pause
     * before it never triggers the timeout.
     */
    private long pausedAt = 0;
    /**
     * While this is set, every resume shows the prompt again. It is cleared only by a successful
     * authentication, or when authentication has become unavailable.
     */
    private boolean lockedByTimeout = false;

    // ----- encrypted storage ------------------------------------------------

    private SharedPreferences secureStore() throws Exception {
        // A master key and the encrypted store are built on every call, and any failure is thrown
        // to the caller.
        Context ctx = getContext();
        MasterKey master = new MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        return EncryptedSharedPreferences.create(
                ctx,
                STORE,
                master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );
    }

    private boolean canAuthenticate() {
        BiometricManager bm = BiometricManager.from(getContext());
        // Uses the same authenticator set as the prompt, so this check matches what showPrompt
        // will actually request.
        return bm.canAuthenticate(authenticators()) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private boolean biometricEnabledPref() {
        try {
            // Defaults to true when the user has never set the preference.
            return secureStore().getBoolean(KEY_BIO_ENABLED, true);
        } catch (Exception e) {
            // A store that can't be opened also counts as enabled, so a storage fault never turns
            // the lock off.
            return true;
        }
    }

    // ----- biometric prompt -------------------------------------------------

    private void showPrompt(String reason, PluginCall call) {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            // A lifecycle prompt has no call to reject, so it just returns and leaves
            // lockedByTimeout unchanged.
            if (call != null) call.reject("no-activity");
            return;
        }
        // Callbacks run on the main thread, where the lifecycle hooks also read and write
        // lockedByTimeout.
        Executor executor = ContextCompat.getMainExecutor(getContext());
        BiometricPrompt prompt = new BiometricPrompt(activity, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        lockedByTimeout = false;
                        if (call != null) {
                            JSObject r = new JSObject();
                            r.put("authenticated", true);
                            call.resolve(r);
                        }
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Every error, including the user dismissing the prompt, rejects with
                        // "cancelled"; a lock prompt sends the app to the background instead.
                        // lockedByTimeout stays set, so the next resume prompts again.
                        if (call != null) call.reject("cancelled", String.valueOf(errString));
                        else activity.moveTaskToBack(true);
                    }
                });
        BiometricPrompt.PromptInfo.Builder b = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Вернадский")
                .setSubtitle(reason)
                .setAllowedAuthenticators(authenticators());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            b.setNegativeButtonText("Отмена"); // required <API30 unless DEVICE_CREDENTIAL
        }
        prompt.authenticate(b.build());
    }

    /**
     * Device credential is only offered as a fallback from API 30 on. Below that, only biometrics
     * are allowed, and the prompt needs the negative button.
     */
    private int authenticators() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.BIOMETRIC_WEAK
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        }
        return BiometricManager.Authenticators.BIOMETRIC_STRONG
                | BiometricManager.Authenticators.BIOMETRIC_WEAK;
    }

    // ----- plugin methods ---------------------------------------------------

    @PluginMethod
    public void isAvailable(PluginCall call) {
        // Reports false if the device can't authenticate, even when the preference is on.
        boolean ok = canAuthenticate() && biometricEnabledPref();
        JSObject r = new JSObject();
        r.put("available", ok);
        call.resolve(r);
    }

    @PluginMethod
    public void setBiometricEnabled(PluginCall call) {
        // If "enabled" is missing, it is treated as true.
        boolean enabled = call.getBoolean("enabled", true);
        try {
            // apply() writes in the background, so the call resolves before the value reaches
            // disk. Only a failure to open the store is caught here.
            secureStore().edit().putBoolean(KEY_BIO_ENABLED, enabled).apply();
            JSObject r = new JSObject();
            r.put("enabled", enabled);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("secure-store-failed", e.getMessage());
        }
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        // Only device capability is checked here; the stored preference doesn't stop an explicit
        // authenticate request.
        if (!canAuthenticate()) {
            call.reject("unavailable");
            return;
        }
        String reason = call.getString("reason", "Подтвердите вход");
        getBridge().executeOnMainThread(() -> showPrompt(reason, call));
    }

    @PluginMethod
    public void setScreenshotProtection(PluginCall call) {
        boolean enabled = call.getBoolean("enabled", true);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            call.reject("no-activity");
            return;
        }
        // Window flags are changed on the UI thread, and the call resolves only after the flag is
        // set.
        activity.runOnUiThread(() -> {
            if (enabled) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            JSObject r = new JSObject();
            r.put("enabled", enabled);
            call.resolve(r);
        });
    }

    // ----- lifecycle ----------------------------------------------------------

    @Override
    protected void handleOnPause() {
        // Uses the monotonic clock, so changes to the wall clock can't shorten or stretch the
        // pause.
        pausedAt = SystemClock.elapsedRealtime();
    }

    @Override
    protected void handleOnResume() {
        long now = SystemClock.elapsedRealtime();
        // Example: paused at 1,000,000 ms and resumed at 1,300,000 ms gives 300,000, which is at
        // least LOCK_TIMEOUT_MS, so the lock is set; resuming at 1,299,999 would not set it.
        if (pausedAt > 0 && !lockedByTimeout && biometricEnabledPref()
                && (now - pausedAt) >= LOCK_TIMEOUT_MS) {
            lockedByTimeout = true;
        }
        // Cleared so that only a new pause can start the next timeout measurement.
        pausedAt = 0;
        if (lockedByTimeout && canAuthenticate()) {
            showPrompt("Подтвердите вход после паузы", null);
        } else if (lockedByTimeout && !canAuthenticate()) {
            // Can't prompt; clear the flag so the lock isn't stuck.
            lockedByTimeout = false;
        }
    }
}
