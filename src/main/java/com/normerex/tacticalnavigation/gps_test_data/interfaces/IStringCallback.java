/*
 * Declares a single-method callback that receives one string message.
 */
package com.normerex.tacticalnavigation.gps_test_data.interfaces;

public interface IStringCallback {
    void execute(String message);
}
