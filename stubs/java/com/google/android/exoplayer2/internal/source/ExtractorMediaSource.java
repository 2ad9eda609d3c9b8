package com.google.android.exoplayer2.internal.source;
/*
 * Stand-in for the media engine the SDK embeds under this package, which is not available here.
 * Written from the SDK's own calls only: it plays nothing; see stubs/java/.../SimpleExoPlayer.java.
 */

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.internal.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.internal.upstream.DataSource;

/**
 * A media file at a Uri.
 */
public class ExtractorMediaSource implements MediaSource {

    public final Uri uri;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
                                Handler eventHandler, Object eventListener) {
        this.uri = uri;
    }
}
