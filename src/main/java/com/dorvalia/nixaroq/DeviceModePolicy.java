/*
 * Startup counts as configured exactly when the home role is held.
 */
package com.dorvalia.nixaroq;

public final class DeviceModePolicy {
  private DeviceModePolicy() {}

  public static boolean startupConfigured(boolean homeSelected) {
    return homeSelected;
  }
}
