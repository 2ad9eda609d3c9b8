package com.mivetro.profiling;

import android.content.Context;

import com.mivetro.profiling.net.HTTPRequest;
import com.mivetro.profiling.net.ResponseListener;
import com.mivetro.profiling.utilities.FileSaverProfiling;
import com.mivetro.utilities.analytics.FileSaver;
import com.mivetro.utilities.net.ResponceEntity;

/**
 * The analytics event queue, kept in the profiling file and posted to the profiling server. It
 * sends as soon as it is initialized: it waits for no ad server.
 */
public class EventController extends com.mivetro.utilities.analytics.EventController {

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        serverConnected();
    }

    @Override
    protected FileSaver createSaver(Context context) {
        return new FileSaverProfiling(context);
    }

    @Override
    protected ResponceEntity send(String event) {
        final ResponceEntity result = new ResponceEntity();
        HTTPRequest.sendPost(event, new ResponseListener() {
            @Override
            public void response(String body, int code) {
                result.code = code;
            }
        });
        return result;
    }
}
