package net.renrira.smail.eas.parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a Provision response: the overall status and the policy key of the
 * MS-EAS-Provisioning-WBXML policy. The policy's settings are not read.
 */
public class ProvisionParser extends WbxmlParser {
    private int status;
    private int policyStatus;
    private String policyKey;

    public ProvisionParser(InputStream in) {
        super(in);
    }

    /** The policy key the server gave; null when it gave none (no policy for this device). */
    public String getPolicyKey() {
        return policyKey;
    }

    public int getPolicyStatus() {
        return policyStatus;
    }

    private void parsePolicy() throws IOException {
        while (nextTag(903) != END) {
            if (tag == 907) {
                policyStatus = readInt();
            } else if (tag == 905) {
                policyKey = readString();
            } else {
                skip();
            }
        }
    }

    private void parsePolicies() throws IOException {
        while (nextTag(902) != END) {
            if (tag == 903) {
                parsePolicy();
            } else {
                skip();
            }
        }
    }

    /**
     * @throws SyncException if the server refused the request (status other than 1)
     */
    @Override
    public boolean parseResponse() throws IOException, SyncException {
        if (nextTag(0) != 901) {
            throw new EasParserException(this);
        }
        while (nextTag(0) != END) {
            if (tag == 907) {
                status = readInt();
                if (status != 1) {
                    throw new SyncException(status);
                }
            } else if (tag == 902) {
                parsePolicies();
            } else {
                skip();
            }
        }
        return false;
    }
}
