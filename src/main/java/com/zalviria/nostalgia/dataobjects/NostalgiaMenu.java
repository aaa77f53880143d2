/*
 * Base for menus that push themselves onto a MenuStack when activated and pop the stack when
 * deactivated, each time calling a subclass hook after the stack changes.
 */
package com.zalviria.nostalgia.dataobjects;

import android.graphics.Canvas;

public abstract class NostalgiaMenu {

    public MenuStack menuStack;

    public boolean isOverlay = false;

    public NostalgiaMenu() {

    }

    /**
     * Removes whichever menu is on top, not necessarily this one, and throws NullPointerException
     * if activate was never called.
     */
    public void deactivate() {
        menuStack.deactivateMenu();
        runExtraDeactivationActions();
    }

    public void activate(MenuStack menuStack) {
        this.menuStack = menuStack;
        menuStack.activateMenu(this);
        // Runs after the push, so the hook sees this menu as active.
        runExtraActivationActions();
    }

    public boolean isOverlay() {
        return isOverlay;
    }

    public abstract void runExtraActivationActions();

    public abstract void runExtraDeactivationActions();

    public abstract void draw(Canvas canvas);

    public abstract void handleInput(int keyCode, InputOptions options);
    public abstract void handleTouchInput(TouchInputManager.TouchAction action, int x, int y);

}
