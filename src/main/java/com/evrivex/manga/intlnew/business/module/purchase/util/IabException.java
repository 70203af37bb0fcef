package com.evrivex.manga.intlnew.business.module.purchase.util;

/**
 * The purpose of this class is to enable the throwing of a checked exception
 * when there is an error during in app billing
 *
 */
public class IabException extends Exception {
    IabResult result;

    /**
     * The message comes from the result, so a null result fails here with a NullPointerException.
     */
    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    /**
     * The exception message is taken from the result, which already includes the response
     * description.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return result; }
}
