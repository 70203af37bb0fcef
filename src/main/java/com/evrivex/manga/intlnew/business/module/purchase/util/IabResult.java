package com.evrivex.manga.intlnew.business.module.purchase.util;

/**
 * Represents the result of a in app billing operation.
 * A IabResult can be created from a response code and message.
 *
 */
public class IabResult {
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A blank or whitespace-only message falls back to the plain description of the response
        // code.
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            // A custom message keeps the code's description as a suffix, so both parts appear in
            // the text.
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public String getMessage() { return message; }

    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
