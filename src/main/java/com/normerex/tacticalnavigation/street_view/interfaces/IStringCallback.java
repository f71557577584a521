/*
 * Single-method callback that passes one String value on.
 */
package com.normerex.tacticalnavigation.street_view.interfaces;

public interface IStringCallback {
    public void execute(String value);
}
