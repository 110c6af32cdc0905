/*
 * Receives the member-state code from the registration check, with -1 on failure.
 */
package net.renrira.smail.fragment;

public interface RegisterJudgeListener {
    void onRegisterJudged(int status);
}
