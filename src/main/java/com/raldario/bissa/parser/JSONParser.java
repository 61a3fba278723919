package com.raldario.bissa.parser;

import android.util.Log;

import com.raldario.bissa.tools.HTTP_process;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JSONParser {

    /*
     * Corps de la réponse d'un GET HTTPS, "" en cas d'échec ou de code autre que 200
     */
    public String getJSONFromUrl(String url) {
        return request(url.replace(" ", "%20"), null);
    }

    /*
     * Le même texte brut
     */
    public String getstringOFromUrl(String url) {
        return getJSONFromUrl(url);
    }

    /*
     * La même réponse, les paramètres de l'URL envoyés en POST dans le corps (formulaire), hors
     * des journaux des serveurs et des proxys
     */
    public String postJSONFromUrl(String url) {
        int query = url.indexOf('?');
        return request(url.substring(0, query), url.substring(query + 1));
    }

    private String request(String url, String form) {
        String json = "";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (form != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(form.getBytes("UTF-8"));
                os.close();
            }
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                json = HTTP_process.read(conn.getInputStream());
            }
            conn.disconnect();
        } catch (IOException e) {
            Log.e("JSONParser", "Erreur de connexion " + e.toString());
        }
        return json;
    }
}
