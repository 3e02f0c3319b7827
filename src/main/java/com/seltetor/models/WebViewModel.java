/*
 * Keeps a LiveData flag that says whether a delayed transition should run, and the ViewModel
 * lifecycle keeps it alive while the owning screen exists.
 */
package com.seltetor.models;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class WebViewModel extends ViewModel {
    private MutableLiveData<ShouldPerformDelayedTransition> shouldPerform;

    /**
     * Creates the LiveData on the first call and then returns the same instance, so every observer
     * and poster shares one value. It holds no value until something posts one.
     */
    public MutableLiveData<ShouldPerformDelayedTransition> getWebViewLoaded() {
        if(shouldPerform == null) {
            shouldPerform = new MutableLiveData<>();
        }
        return shouldPerform;
    }
}
