/*
 * Posts a JSON document with an API key header and returns the server's reply, parsed as a
 * JSONObject, whether the status is a success or an error.
 */
package ro.talderio.documentecontabile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// clientul API-ului serverului: trimite documentele ca JSON, cu cheia in antetul X-Api-Key
public class ApiClient {

    private final String baseUrl, username, password;
    private String httpMethod = "GET";

    public ApiClient(String baseUrl, String username, String password) {
        this.baseUrl = baseUrl;
        this.username = username;
        this.password = password;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    // raspunsul JSON al serverului, null daca nu a raspuns nimic
    public static JSONObject executePost(String targetURL, String postData, String apikey) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(targetURL).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The body is sent as UTF-8 bytes, which matches the charset named here.
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("X-Api-Key", apikey);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(postData.getBytes("UTF-8"));
            }
            // HttpURLConnection throws on getInputStream for codes of 400 and above, so those
            // bodies come from the error stream; a 404 with a JSON body still returns its
            // JSONObject.
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            // There may be no error stream when the server sent no body.
            if (in == null) return null;
            StringBuilder raspuns = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                // readLine drops the line breaks, which JSON does not need outside strings.
                for (String line; (line = reader.readLine()) != null; ) raspuns.append(line);
            }
            // An empty body gives null, and a body that is not JSON throws JSONException to the
            // caller.
            return raspuns.length() == 0 ? null : new JSONObject(raspuns.toString());
        } finally {
            // The connection is released even when writing, reading or parsing throws.
            conn.disconnect();
        }
    }
}
