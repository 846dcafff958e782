package com.quabeza.radio.utilidades;

import android.app.Application;

/**
 * The Application; getInstance() returns the running one.
 */
public class App extends Application {
	private static App instance;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
