/*
 * Sleeps the running thread for 700 ms and then sends empty message 0 to the LockActivity's
 * handler; an interrupt only cuts the wait short.
 */
package net.renrira.smail.activity;

class LockDelayRunnable implements Runnable {
    final LockActivity activity;

    LockDelayRunnable(LockActivity lockactivity) {
        this.activity = lockactivity;
    }

    public void run() {
        try {
            Thread.sleep(700);
        } catch (InterruptedException e) {
        }
        this.activity.handler.sendEmptyMessage(0);
    }
}
