/*
 * Callback interface through which a single string value is passed to the implementer.
 */
package com.normerex.tacticalnavigation.crime_index.interfaces;

public interface IStringCallback {
    void execute (String cachedStr);
}
