/*
 * Holds the data-binding id table, whose single entry _all is 0.
 */
package com.normerex.tacticalnavigation;

public class BR {
  public static final int _all = 0;
}
