/*
 * Callback interface that receives a single string response through execute.
 */
package com.normerex.tacticalnavigation.net_cell.gps.interfaces;

public interface IStringCallback {
    void execute(String response);
}
