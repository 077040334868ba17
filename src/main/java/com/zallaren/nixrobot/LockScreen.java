package com.zallaren.nixrobot;

/**
 * Locks the desktop sessions.
 */
public class LockScreen {

    /**
     * Lock every session with loginctl.
     *
     * @return whether the command ran
     */
    public static boolean lockScreen() {
        return NixUtils.runScript("loginctl lock-sessions", 0) != null;
    }
}
