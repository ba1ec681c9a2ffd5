package com.brinera.calcmgr.excp;

/**
 * A web-service call answered with a status other than success.
 */
public class HttpStatusException extends Exception {

    private static final long serialVersionUID = 6322417905539410517L;

    public HttpStatusException(int statusCode, String response) {
        super("HTTP " + statusCode + ((response != null && response.length() > 0) ? ": " + response : ""));
    }
}
