package com.mivetro.utilities.net;

import org.json.JSONObject;

/**
 * Outcome of one request: the HTTP code (-1 when no answer came) and the answer's JSON body.
 */
public class ResponceEntity {
    public int code;
    public JSONObject data;
}
