package com.mivetro;

/**
 * Reasons an ad failed to load. The declaration order is the error code the server sends.
 */
public enum AdError {
    /**
     * The server has no ad of the requested kind for this application.
     */
    NoFill
}
