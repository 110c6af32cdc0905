package net.renrira.smail.crypto;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of checking one signer: valid when no check failed.
 */
public class SignerCheckResult {
    private final List<String> errors = new ArrayList<String>();

    void addError(String error) {
        errors.add(error);
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    public List<String> getErrors() {
        return errors;
    }
}
