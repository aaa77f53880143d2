/*
 * Base class for screens that live on a MenuStack, supplying the input, touch and draw handlers
 * plus activation and deactivation hooks. activate must come before deactivate, because it stores
 * the stack that deactivate pops.
 */
package com.zalviria.nostalgia.menu;

import android.graphics.Canvas;

import com.zalviria.nostalgia.dataobjects.InputOptions;
import com.zalviria.nostalgia.dataobjects.TouchInputManager;

public abstract class NostalgiaMenu {
	public MenuStack menuStack;
	/**
	 * Exposed to callers through isOverlay(); subclasses set it to true to mark a menu as an
	 * overlay.
	 */
	public boolean isOverlay = false;
	
	public abstract void runExtraActivationActions();
	public abstract void runExtraDeactivationActions();
	public abstract void handleTouchInput(TouchInputManager.TouchAction touch, int xPos, int yPos);
	public abstract void handleInput(int key, InputOptions inputOpts);
	public abstract void draw(Canvas screen);
	
	public void deactivate() {
		// Pops the top of the stack, whichever menu it is, then runs the subclass hook.
		menuStack.deactivateMenu();
		runExtraDeactivationActions();
	}

	public void activate(MenuStack menuStack) {
		this.menuStack = menuStack;
		// The menu is pushed and active before its activation hook runs.
		menuStack.activateMenu(this);
		runExtraActivationActions();
	}
	
	public boolean isOverlay() {
		return isOverlay;
	}	
}
