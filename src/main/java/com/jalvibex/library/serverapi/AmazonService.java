package com.jalvibex.library.serverapi;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a recorded bundle to a prebuilt URL with a single PUT, outside the JalvibexService
 * interface.
 */
public class AmazonService {

    public Response uploadBundle(OkHttpClient client, String url, File fileToUpload, String fileType) throws IOException {

        Request request = new Request.Builder()
                .url(url)
                .header("Content-Length", String.valueOf(fileToUpload.length()))
                .put(RequestBody.create(MediaType.parse(fileType), fileToUpload))
                .build();

        // Synchronous call: blocks the calling thread, and the caller owns the Response and must
        // close it.
        return client.newCall(request).execute();
    }
}
