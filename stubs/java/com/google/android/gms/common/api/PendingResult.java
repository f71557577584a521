/*
 * Stand-in for com.google.android.gms.common.api.PendingResult of Google Play services base: a result that is
 * handed to its callback on the main thread.
 */
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
