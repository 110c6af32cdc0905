/*
 * Callback pair through which UpdateChecker reports either a valid update or an unusable reply.
 */
package net.renrira.smail.update;

public interface UpdateListener{

    void onUpdateAvailable(RequestFileInfo entity);
     
    void onUpdateUnavailable();
}
