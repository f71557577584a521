package com.normerex.tacticalnavigation.navigation_camera.interfaces;

/**
 * A yes/no answer with its text, e.g. a dialog's OK or Cancel and what was typed.
 */
public interface IBooleanStringCallback {
    void execute(boolean isOk, String value);
}
