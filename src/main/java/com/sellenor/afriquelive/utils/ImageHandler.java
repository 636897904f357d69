package com.sellenor.afriquelive.utils;

import android.content.Context;

import com.sellenor.afriquelive.net.FeedAgent;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

/**
 * Lazily builds a single static Picasso whose image downloads go through the OkHttp client
 * supplied by FeedAgent. Every later call returns that same instance.
 */
public class ImageHandler {
    private static Picasso instance;

    public static Picasso getSharedInstance(Context context) {
        if (instance == null) {
            Picasso.Builder builder = new Picasso.Builder( context );
            /**
             * override default OkHttpDownloader
             */
            builder.downloader( new OkHttp3Downloader(FeedAgent.getOkHttpClient()  ) );
            // Only the first caller's context reaches the builder, and the context arguments of
            // later calls are ignored.
            instance = builder.build();

            return instance;
        }

        return instance;
    }
}
