/*
 * Callback pair that reports a request's outcome as a success or failure string.
 */
package com.fenvovik.i_interface;

public interface CallResult {
    public void ResultSuccess(String result);
    public void ResultFail(String result);
}
