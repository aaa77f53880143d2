package com.zalviria.nostalgia;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the one system that demo mode allows an emulator for, across runs.
 */
public class SystemValidator {

    private final SharedPreferences preferences = Nostalgia.getAppContext().getSharedPreferences("demo", Context.MODE_PRIVATE);

    /**
     * @return the demo system's name, or an empty string until one is chosen
     */
    public String getDemoSystem() {
        return preferences.getString("demoSystem", "");
    }

    public void setDemoSystem(String systemName) {
        preferences.edit().putString("demoSystem", systemName).commit();
    }
}
