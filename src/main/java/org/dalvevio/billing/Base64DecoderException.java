package org.dalvevio.billing;

/**
 * Exception thrown when encountering an invalid Base64 input character.
 */
public class Base64DecoderException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so code that decodes need not declare or catch it.
     */
    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }

}
