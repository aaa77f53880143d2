/*
 * Keeps open menus as a stack whose top is index 0 of a list: activateMenu inserts at the front
 * and deactivateMenu removes the front entry, logging names and sizes.
 */
package com.zalviria.nostalgia.dataobjects;

import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.util.ArrayList;

public class MenuStack {

    private NostalgiaLogger LOGGER = new NostalgiaLogger("MenuStack", false);

    private ArrayList<NostalgiaMenu> menuState = new ArrayList<NostalgiaMenu>();

    public void activateMenu(NostalgiaMenu menu) {
        menuState.add(0, menu);
        LOGGER.info("Loaded menu: "+menu.getClass().getSimpleName());
        LOGGER.info("menuStack size: "+size());
    }

    public void deactivateMenu() {
        // Does nothing on an empty stack instead of throwing.
        if (menuState.size() > 0) {
            LOGGER.info("Closed menu: "+menuState.get(0).getClass().getSimpleName());
            menuState.remove(0);
            LOGGER.info("menuStack size: "+size());
        }
    }

    /**
     * Throws IndexOutOfBoundsException when the stack is empty, so callers should check isEmpty
     * first.
     */
    public NostalgiaMenu getActiveMenu() {
        return menuState.get(0);
    }

    public boolean isEmpty() {
        return menuState.isEmpty();
    }

    public void clear() {
        menuState.clear();
        LOGGER.info("Cleared all menus from stack");
    }

    public int size() {
        return menuState.size();
    }
}
