/*
 * A callback that receives one String result.
 */
package com.normerex.tacticalnavigation.medical_services.interfaces;

public interface IStringCallback {
    void execute(String result);
}
