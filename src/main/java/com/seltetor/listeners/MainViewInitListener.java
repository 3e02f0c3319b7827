/*
 * Callback with one no-argument method, onMainViewInit, returning nothing.
 */
package com.seltetor.listeners;

public interface MainViewInitListener {
	void onMainViewInit();
}
