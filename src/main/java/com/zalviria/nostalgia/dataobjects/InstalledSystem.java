package com.zalviria.nostalgia.dataobjects;

import java.util.ArrayList;

/**
 * A system name and the pretty names of the installed emulators that run it.
 */
public class InstalledSystem {

    private String name;
    private ArrayList<String> emulators = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getEmulators() {
        return emulators;
    }

    public void setEmulators(ArrayList<String> emulators) {
        this.emulators = emulators;
    }
}
