package net.renrira.smail.eas.parser;

import java.io.IOException;

/**
 * A response that can't be read as the parser expects; the message names the element it was at.
 */
public class EasParserException extends IOException {
    private static final long serialVersionUID = 1L;

    public EasParserException(WbxmlParser parser) {
        this(parser, "Unexpected response");
    }

    public EasParserException(WbxmlParser parser, String message) {
        super(message + " (at tag " + parser.tag + ")");
    }
}
