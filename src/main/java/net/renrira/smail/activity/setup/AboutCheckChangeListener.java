/*
 * Forwards each change of the about screen's switch straight to the global user-experience
 * setting, so the new state applies at once with no confirmation step.
 */
package net.renrira.smail.activity.setup;

import android.widget.CompoundButton;

import net.renrira.smail.Secmail;

/**
 * AppAboutActivity - created anonymously
 */
class AboutCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final AppAboutActivity activity;

    AboutCheckChangeListener(AppAboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Secmail.setUserExperienceEnabled(isChecked);
    }
}
