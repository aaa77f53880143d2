/*
 * Holds the open menus as a stack, with index 0 as the top, or active, menu. Activating inserts at
 * the front and deactivating removes the front entry, so menus close in reverse order of opening.
 */
package com.zalviria.nostalgia.menu;

import com.zalviria.nostalgia.logger.NostalgiaLogger;

import java.util.ArrayList;

public class MenuStack {
	
	private NostalgiaLogger LOGGER = new NostalgiaLogger("MenuStack", false);
	private ArrayList<NostalgiaMenu> menuState;
	
	public MenuStack() {
		menuState = new ArrayList<NostalgiaMenu>();
	}
	
	public void activateMenu(NostalgiaMenu menu) {
		menuState.add(0, menu);
		LOGGER.info("Loaded menu: " + menu.getClass().getSimpleName());
		LOGGER.info("menuStack size: " + this.size());
	}
	
	public void deactivateMenu() {
		// Closing with no menus open does nothing, so repeated closes are harmless.
		if(menuState.size() > 0) {
			try {
				LOGGER.info("Closed menu: " + menuState.get(0).getClass().getSimpleName());
				menuState.remove(0);
			} catch (Exception e) {
				LOGGER.info("Failed to close menu; No menu to close (possible duplicate closure op)");
			}
			LOGGER.info("menuStack size: " + this.size());
		}
	}
	
	public NostalgiaMenu getActiveMenu() {
		// Throws when the stack is empty; check isEmpty first.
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
