/*
 * Sends JSON by HTTP POST and reports the outcome in a string map rather than by throwing, and
 * reads a whole stream as UTF-8 text. getURL works in two guarded phases: first opening and
 * writing the request, then reading the status and the body. Either phase records its failure in
 * MSG, so a caller only inspects the map. The static read serves getURL for both normal and error
 * bodies, and JSONParser uses it as well.
 */
package com.raldario.bissa.tools;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HTTP_process {

    /**
     * POST du JSON data. STATUS: code HTTP ("0" sans réponse), CONTENT: corps, MSG: "OK" (200),
     * "NO_SERVER" (connexion impossible), "CONNEXION_ABORT" (réponse hors délai), "ERROR" sinon.
     */
    public Map<String, String> getURL(String uri, String data) {
        // Defaults go in first so that STATUS and CONTENT are present even when a phase fails
        // early; only MSG depends on the path taken.
        Map<String, String> result = new HashMap<String, String>();
        result.put("STATUS", "0");
        result.put("CONTENT", "");
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) new URL(uri).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();
            OutputStream os = conn.getOutputStream();
            // data must not be null, since getBytes is called on it, and the NullPointerException
            // that a null would raise is not caught.
            os.write(data.getBytes("UTF-8"));
            os.close();
        } catch (IOException e) {
            Log.e("HTTP_process", "serveur injoignable " + e.toString());
            result.put("MSG", "NO_SERVER");
            return result;
        }
        try {
            int code = conn.getResponseCode();
            // Codes of 400 and above carry their body on the error stream, which may be null; e.g.
            // a 404 with no body gives STATUS 404, CONTENT empty and MSG ERROR.
            InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            result.put("STATUS", String.valueOf(code));
            result.put("CONTENT", is == null ? "" : read(is));
            // Any code other than 200, even 201, is reported as ERROR, although CONTENT still
            // holds the body.
            result.put("MSG", code == HttpURLConnection.HTTP_OK ? "OK" : "ERROR");
        } catch (SocketTimeoutException e) {
            Log.e("HTTP_process", "pas de réponse " + e.toString());
            result.put("MSG", "CONNEXION_ABORT");
        } catch (IOException e) {
            Log.e("HTTP_process", "serveur injoignable " + e.toString());
            result.put("MSG", "NO_SERVER");
        } finally {
            conn.disconnect();
        }
        return result;
    }

    /*
     * Le texte UTF-8 d'un flux, lu jusqu'au bout puis fermé
     */
    public static String read(InputStream is) throws IOException {
        // The reader wraps is, so closing the reader also closes the stream.
        InputStreamReader reader = new InputStreamReader(is, "UTF-8");
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        int n;
        // read returns -1 at end of stream; only n chars are appended because the last chunk is
        // usually shorter than 4096.
        while ((n = reader.read(buffer)) != -1) {
            sb.append(buffer, 0, n);
        }
        reader.close();
        return sb.toString();
    }
}
