/*
 * Immutable pair of a success flag and a message, both set once in the constructor and only read
 * through the getters.
 */
package net.renrira.smail.activity.setup;

public class CheckResult {
    private boolean success;
    private String message;

    public CheckResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
