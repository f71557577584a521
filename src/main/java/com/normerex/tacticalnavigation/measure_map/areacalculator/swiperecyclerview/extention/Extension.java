package com.normerex.tacticalnavigation.measure_map.areacalculator.swiperecyclerview.extention;

/**
 * Lets an implementer report the width of its Action.
 */
public interface Extension {

    /**
     * Specify the width of the Action.
     *
     * @return The Action width.
     */
    float getActionWidth();
}
