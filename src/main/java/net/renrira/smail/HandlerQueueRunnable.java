/*
 * Turns the running thread into a message loop and hands a Handler bound to it back through the
 * queue.
 */
package net.renrira.smail;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;

import net.renrira.smail.helper.Logger;

class HandlerQueueRunnable implements Runnable {
	final Secmail app;
	final BlockingQueue handlerQueue;

	HandlerQueueRunnable(Secmail app, BlockingQueue handlerQueue) {
		this.app = app;
		this.handlerQueue = handlerQueue;
	}

	@Override
	public void run() {
		Looper.prepare();
		try {
			// Created after Looper.prepare, so the Handler binds to this thread's looper.
			handlerQueue.put(new Handler());
		} catch (InterruptedException e) {
			Logger.e("secmail", "", e);
		}
		Looper.loop();
	}
}
