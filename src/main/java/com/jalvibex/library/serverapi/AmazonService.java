package com.jalvibex.library.serverapi;

import java.io.File;
import java.io.IOException;

import okhttp3copy.MediaType;
import okhttp3copy.OkHttpClient;
import okhttp3copy.Request;
import okhttp3copy.RequestBody;
import okhttp3copy.Response;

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
