/*
 * Contract the tasks call on the UI thread: success or falied, then finish.
 */
package net.renrira.smail.api;

public interface RequestCallback {
    public void success(String message);
    public void falied();
    public void finish();
}
