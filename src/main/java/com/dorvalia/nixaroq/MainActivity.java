/*
 * Hosts the Capacitor bridge and keeps the window in a full-screen point-of-sale mode, with system
 * bars hidden and Back replaced by a toast hint. The plugin drives openHomeSettings and
 * exitForMaintenance. Maintenance mode suspends bar hiding until the activity pauses for Settings
 * and later resumes. Mode flags live in a private SharedPreferences file whose name is
 * package-visible.
 */
package com.dorvalia.nixaroq;

import android.app.ActivityManager;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  static final String MODE_PREFS = "nixaroq-device-mode";
  /**
   * Set once a Settings launch is attempted. While it is true, applyPosMode does nothing.
   */
  private boolean maintenance = false;
  /**
   * Records that the activity paused during maintenance, so onResume can tell a return from
   * Settings apart from a resume that happens before the activity has left.
   */
  private boolean leftForMaintenance = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge it creates includes them.
        registerPlugin(NixaroqDistributionPlugin.class);
        registerPlugin(NixaroqThermalPrinterPlugin.class);
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { Toast.makeText(MainActivity.this, "Use NIXAROQ navigation. Owner maintenance exit is in Settings.", Toast.LENGTH_SHORT).show(); }
        });
        applyPosMode();
    }

    /**
     * Static so the plugin can call it with any context. Returns false if the role service is
     * missing or the home role is unavailable.
     */
    static boolean homeSelected(Context context) {
      RoleManager roleManager = context.getSystemService(RoleManager.class);
      return roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME) && roleManager.isRoleHeld(RoleManager.ROLE_HOME);
    }

    boolean lockTaskActive() {
      ActivityManager manager = getSystemService(ActivityManager.class);
      // Any lock-task state other than none, pinned or fully locked, counts as active.
      return manager != null && manager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    SharedPreferences modePreferences() {
      return getSharedPreferences(MODE_PREFS, MODE_PRIVATE);
    }

    boolean maintenanceActive() {
      return maintenance;
    }

    boolean homeSettingsAvailable() {
      Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
      return intent.resolveActivity(getPackageManager()) != null;
    }

    void openHomeSettings() {
      if (!homeSettingsAvailable()) {
        throw new IllegalStateException("Home app selection is unavailable on this tablet. Open Android Settings and look for Default apps, or keep opening NIXAROQ from its icon.");
      }
      // This check runs after the availability check, so a missing Settings screen is reported
      // first.
      if (lockTaskActive()) throw new SecurityException("Use Exit for Maintenance first. If Android still restricts Home app selection, ask the tablet administrator to allow access.");
      startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
    }

    void applyPosMode() {
      if (maintenance) return;
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) {
        // Bars stay hidden, but a swipe reveals them temporarily.
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsets.Type.systemBars());
      }
    }

    void exitForMaintenance() {
      Intent settings = new Intent(Settings.ACTION_SETTINGS);
      if (settings.resolveActivity(getPackageManager()) == null) throw new IllegalStateException("Android Settings is unavailable on this tablet. Your POS records are unchanged.");
      // Lock task is stopped only when the stored kiosk flag is true. If lock task is still active
      // afterwards, the method aborts before any preference changes.
      if (lockTaskActive() && modePreferences().getBoolean("kiosk", false)) stopLockTask();
      if (lockTaskActive()) throw new SecurityException("Android is restricting maintenance on this tablet. Ask the tablet administrator to allow access.");
      // commit writes synchronously and returns false on failure, so the error surfaces before
      // maintenance begins. Both kiosk and boot are cleared.
      if (!modePreferences().edit().putBoolean("kiosk", false).putBoolean("boot", false).commit()) throw new IllegalStateException("Device preference could not be saved. Return to NIXAROQ and try again.");
      maintenance = true;
      WindowInsetsController controller = getWindow().getInsetsController();
      if (controller != null) controller.show(WindowInsets.Type.systemBars());
      try {
        startActivity(settings);
      } catch (RuntimeException launchFailure) {
        maintenance = false;
        applyPosMode();
        throw launchFailure;
      }
    }

    @Override
    public void onPause() {
      // The expected sequence is exitForMaintenance, then onPause here, then onResume, which ends
      // maintenance.
      if (maintenance) leftForMaintenance = true;
      super.onPause();
    }

    @Override
    public void onResume() {
      // Returning from the Settings screen ends maintenance mode.
      if (maintenance && leftForMaintenance) {
        maintenance = false;
        leftForMaintenance = false;
      }
      super.onResume();
      // Runs after the flags are cleared, so returning from Settings hides the bars again.
      applyPosMode();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      // Regaining focus re-hides the bars unless maintenance is on.
      if (hasFocus) applyPosMode();
    }
}
