package net.renrira.smail.activity.setup;

public interface ProgressListener {
	/**
	 * Reports the check's result and the mask of the checks that passed, as
	 * AccountCheckSettingsFragment describes them.
	 */
	void onProgress(int result, int checkedMask);
}
