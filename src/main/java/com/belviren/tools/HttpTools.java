/*
 * Sends a GET with bundle values as URL-encoded query pairs and returns the whole body; one
 * timeout covers connect and read.
 */
package com.belviren.tools;

import android.os.Bundle;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Scanner;

public class HttpTools {
    public static String httpGet(String url, Bundle params, int timeoutMs) throws IOException {
        // Example: "/v" with data "a b" becomes "/v?data=a+b"; later keys join with "&".
        for (String key : params.keySet())
            url += (url.contains("?") ? "&" : "?") + URLEncoder.encode(key, "UTF-8") + "="
                    + URLEncoder.encode(params.getString(key), "UTF-8");
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        try (Scanner body = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return body.hasNext() ? body.next() : "";
        }
    }
}
