/*
 * Receives a fragment's result object or a clear notice; implementations must be Serializable.
 */
package com.seltetor.listeners;

import java.io.Serializable;

public interface FragmentResultListener extends Serializable {
    void onResult(Object result);
    void onClear();
}
