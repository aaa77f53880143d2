package com.zalviria.nostalgia.browser;

/**
 * Asks the shelf view to redraw from any thread.
 */
public class DrawStack {

    private final UIDisplay ui;

    public DrawStack(UIDisplay ui) {
        this.ui = ui;
    }

    public void postInvalidate() {
        ui.postInvalidate();
    }

    /**
     * Redraws, then releases the lock that the caller took before refreshing the covers.
     */
    public void postInvalidate(ThreadLock lock) {
        ui.postInvalidate();
        lock.unlock();
    }
}
