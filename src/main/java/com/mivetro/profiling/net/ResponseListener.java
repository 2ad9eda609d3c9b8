package com.mivetro.profiling.net;

/**
 * Outcome of an event request: the body on 200 (else null) and the HTTP code or a negative
 * failure code.
 */
public interface ResponseListener {
    void response(String body, int code);
}
