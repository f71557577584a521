/*
 * Callback contract that hands one String to execute.
 */
package com.normerex.tacticalnavigation.barometer.interfaces;

public interface IStringCallback {
    void execute(String param);
}
