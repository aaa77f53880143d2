/*
 * Holds a plain boolean flag that lock sets and unlock clears.
 */
package com.zalviria.nostalgia.browser;

class ThreadLock {
    boolean isLocked = false;

    public void lock() {
        isLocked = true;
    }

    public void unlock() {
        isLocked = false;
    }
}
