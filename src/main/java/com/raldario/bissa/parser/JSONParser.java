package com.raldario.bissa.parser;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class JSONParser {

    /*
     * Corps de la réponse d'un GET HTTPS, "" en cas d'échec ou de code autre que 200
     */
    public String getJSONFromUrl(String url) {
        String json = "";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() == 200) {
                InputStreamReader reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[4096];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, n);
                }
                reader.close();
                json = sb.toString();
            }
            conn.disconnect();
        } catch (IOException e) {
            Log.e("JSONParser", "Erreur de connexion " + e.toString());
        }
        return json;
    }

    /*
     * Le même texte brut
     */
    public String getstringOFromUrl(String url) {
        return getJSONFromUrl(url);
    }
}
