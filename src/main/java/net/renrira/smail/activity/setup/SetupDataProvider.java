package net.renrira.smail.activity.setup;

/**
 * Fetches and updates the setup data.
 */
public interface SetupDataProvider {
    /**
     * Gives access to the shared SetupData so that each step can read or replace it.
     */
    public SetupData getData();
    public void setData(SetupData setupData);
}
