/*
 * Receives the result of an update check: the file info, no update, or an error.
 */
package net.renrira.smail.activity.setup;

import net.renrira.smail.update.RequestFileInfo;

public interface UpdateCallback
{
	public void onUpdateInfo(RequestFileInfo info);

	public void onNoUpdate();

	public void onUpdateError();
}
