/*
 * Declares control over an attachment's action area: setting and reading its visibility, and
 * hiding it.
 */
package net.renrira.smail.view;

public interface AttachmentActions {
    public void setVisible(boolean visible);

    public boolean isVisible();

    public void hide();
}
