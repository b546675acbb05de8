/*
 * Makes one blocking HTTP GET per fetch call and returns the body as text, opening and closing its
 * own connection each time; no state is kept between calls.
 */
package com.seltavio.drinkwaterpro.recommend;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the recommend/update config JSON. The address comes from the system property
 * "drinkwater.config.url", else a server on this machine.
 */
public class ConfigFetcher {

    private static final String DEFAULT_URL = "http://127.0.0.1:8089/drinkwater/config.json";

    public ConfigFetcher(Context context) {
    }

    /**
     * The response body of a 200 answer; "" for any other answer or when the request fails.
     */
    public String fetch() {
        HttpURLConnection con = null;
        InputStream in = null;
        try {
            con = (HttpURLConnection) new URL(getConfigUrl()).openConnection();
            // Ten seconds to connect and thirty between reads; exceeding either throws an
            // IOException, which the catch turns into "".
            con.setConnectTimeout(10 * 1000);
            con.setReadTimeout(30 * 1000);
            con.setRequestMethod("GET");
            // getResponseCode sends the request; any status but 200, even another 2xx, gives ""
            // without reading the body.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private String getConfigUrl() {
        return System.getProperty("drinkwater.config.url", DEFAULT_URL);
    }
}
