/*
 * Calls refreshViews on the activity of the ApplySettingRunnable that posted it.
 */
package net.renrira.smail.activity.setup;

class RefreshRunnable implements Runnable {
	final ApplySettingRunnable task;
	
	RefreshRunnable(ApplySettingRunnable task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.activity.refreshViews();
	}
}
