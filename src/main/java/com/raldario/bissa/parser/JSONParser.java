package com.raldario.bissa.parser;

import android.util.Log;

import com.raldario.bissa.tools.HTTP_process;

import java.io.IOException;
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
                json = HTTP_process.read(conn.getInputStream());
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
