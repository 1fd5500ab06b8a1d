package com.apptimize;

/**
 * Package-local access to debug logging hooks
 */
class DebugLogControl {
  static {
    DebugLog.hookActive = false;
    DebugLog.hookReady = false;
  }

  // Suppress default constructor for noninstantiability
  private DebugLogControl() {
  }

  static void init(String tag) {
    DebugLog.verifyState();

    DebugLog.hookReady = true;
  }
}
