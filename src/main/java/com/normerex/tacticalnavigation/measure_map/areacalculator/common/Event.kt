package com.normerex.tacticalnavigation.measure_map.areacalculator.common

/**
 * A value posted through LiveData that is handled once: the first getContentIfNotHandled call
 * returns it, every later call returns null.
 */
class Event(private val content: Any?) {

    private var hasBeenHandled = false

    @Suppress("UNCHECKED_CAST")
    fun <T> getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content as T?
    }
}
