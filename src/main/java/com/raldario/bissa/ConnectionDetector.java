/*
 * Network checks used before talking to the server: isConnectingToInternet reports whether the
 * active network is connected, and Get_adresse_binder returns the first configured host that
 * answers, written as host:port.
 */
package com.raldario.bissa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.raldario.Utilitaire;

public class ConnectionDetector {

    private Context _context;

    public ConnectionDetector(Context context) {
        this._context = context;
    }

    /*
     * Vrai si le réseau actif est connecté
     */
    public boolean isConnectingToInternet(Context context) {
        // Reads the context passed as the argument, not the one the constructor kept.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /*
     * Renvoie "hôte:port" du premier hôte (les vides sont ignorés) qui répond sur port1 puis port2,
     * sinon l'adresse courante Utilitaire.host:Utilitaire.port
     */
    public String Get_adresse_binder(String host1, String host2, String dns1, String dns2, String port1, String port2) {
        String[] hosts = {host1, host2, dns1, dns2};
        for (String host : hosts) {
            if (host == null || host.equals("")) continue;
            // Hosts are tried in the order host1, host2, dns1, dns2, each on port1 and then port2;
            // for example, with host1 empty and host2 answering only on port2, the result is
            // host2:port2. The ports are parsed for each non-empty host, so a non-numeric port
            // throws NumberFormatException.
            if (Utilitaire.isReachableByHttps(host, Integer.parseInt(port1), 3000)) return host + ":" + port1;
            if (Utilitaire.isReachableByHttps(host, Integer.parseInt(port2), 3000)) return host + ":" + port2;
        }
        Log.d("adresse binder", "aucun hôte ne répond");
        return Utilitaire.host + ":" + Utilitaire.port;
    }
}
