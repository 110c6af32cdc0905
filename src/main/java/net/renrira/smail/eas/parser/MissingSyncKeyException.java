package net.renrira.smail.eas.parser;

/**
 * A Sync response that does not start with the Sync element, so it carries no new sync key.
 */
public class MissingSyncKeyException extends EasParserException {
    private static final long serialVersionUID = 1L;

    public MissingSyncKeyException(WbxmlParser parser) {
        super(parser, "Sync response without a sync key");
    }
}
