package com.raldario;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.raldario.bissa.Helper.DatabaseHelper;
import com.raldario.bissa.model.produit;
import com.raldario.bissa.model.stock_online_item;
import com.raldario.bissa.model.stock_tpe;
import com.raldario.bissa.model.topUp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class Utilitaire {


    public static final String VERSION = "2.4";
    public static final int OVER_HEATING = 45;
    public static final String frontPackage = "/front/";
    public static final String appName = "bissa";
    public static final String host1 = "store.example";
    public static final String port1 = "10000";
    public static final String host2 = "store.example";
    public static final String port2 = "443";
    public static final String support1 = "0500.00.00.01";
    public static final String support2 = "0500.00.00.02";
    public static final String support3 = "0500.00.00.03";
    /**
     * This is shared mutable state. It starts at port1 and is overwritten only when initAdress
     * finds a server that answers.
     */
    public static String host = host1;
    public static String port = port1;


    public static String hashId(Activity ctx) {
        // If ANDROID_ID is null, string concatenation gives "nullBSA" rather than throwing.
        return Settings.Secure.getString(ctx
                .getContentResolver(), Settings.Secure.ANDROID_ID) + "BSA";
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static String getImei1(Activity ctx) {
        String imei1 = "";
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the READ_PHONE_STATE permission and throws SecurityException without
        // it. An empty string is returned when the slot does not exist.
        if (telephonyManager.getPhoneCount() > 0) {
            imei1 = telephonyManager.getDeviceId(0);
        }
        return imei1;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static String getImei2(Activity ctx) {
        String imei2 = "";
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getPhoneCount() > 1) {
            imei2 = telephonyManager.getDeviceId(1);
        }
        return imei2;
    }

    public static String getModel() {
        return Build.MANUFACTURER
                + " " + Build.MODEL;

    }

    /*
     * Vrai si le serveur répond HTTP 200 en HTTPS sur ce port dans le délai donné
     */
    public static boolean isReachableByHttps(String host, int port, int timeout) {
        HttpURLConnection urlc = null;
        try {
            URL url = new URL("https://" + host + ":" + port);
            urlc = (HttpURLConnection) url.openConnection();
            // Only the connect timeout is set, so reading the response code can still wait longer
            // than timeout.
            urlc.setConnectTimeout(timeout);
            urlc.connect();
            // Only a 200 response counts as reachable. Any other code, or any IOException, returns
            // false.
            if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.wtf("Connection", "Success !");
                urlc.disconnect();
                return true;
            } else {
                urlc.disconnect();
                return false;
            }
        } catch (MalformedURLException e1) {
            return false;
        } catch (IOException e) {
            if (urlc != null) {
                urlc.disconnect();
            }
            return false;
        }
    }

    /*
     * Essaie les ports 1 puis 2 avec un délai court, puis avec un délai plus long;
     * garde l'adresse courante si aucun ne répond
     */
    public static String initAdress() {
        // Both ports are tried with the 1 s timeout before the 3 s retries, so a quick answer on
        // either port wins first. The connect timeouts alone can add up to 8 s of blocking.
        // Android rejects this network call on the main thread.
        if (Utilitaire.isReachableByHttps(host1, Integer.parseInt(port1), 1000)) {
            Utilitaire.host = Utilitaire.host1;
            Utilitaire.port = Utilitaire.port1;
        } else if (Utilitaire.isReachableByHttps(host1, Integer.parseInt(port2), 1000)) {
            Utilitaire.host = Utilitaire.host1;
            Utilitaire.port = Utilitaire.port2;
        } else if (Utilitaire.isReachableByHttps(host1, Integer.parseInt(port1), 3000)) {
            Utilitaire.host = Utilitaire.host1;
            Utilitaire.port = Utilitaire.port1;
        } else if (Utilitaire.isReachableByHttps(host1, Integer.parseInt(port2), 3000)) {
            Utilitaire.host = Utilitaire.host1;
            Utilitaire.port = Utilitaire.port2;
        }
        Log.d("initiating", host + ":" + port);
        return host + ":" + port;
    }

    /**
     * Renvoie un nombre numérique passé en paramètre, avec un séparateur entre
     * chaque milliers
     *
     * @param s Le nombre à formater
     * @return Le nombre formaté
     */
    public String separationParMilliers(String s) {
        DecimalFormat formatter = new DecimalFormat("###,###.###");
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

        symbols.setGroupingSeparator(' ');
        formatter.setDecimalFormatSymbols(symbols);

        // At most three decimals are kept, and the decimal separator follows the default locale.
        // For example, "1234567" becomes "1 234 567".
        return formatter.format(Double.valueOf(s));
    }

    /*
     * Pour formater les numeros telephoniques : des paires depuis la gauche, zeros compris
     */
    public String separationParCentaines(String s, char sep) {
        // The digits are kept as typed, so a leading zero stays. "0555123456" becomes
        // "05 55 12 34 56", and an odd length ends on a single digit: "05551" gives "05 55 1".
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && i % 2 == 0) {
                formatted.append(sep);
            }
            formatted.append(s.charAt(i));
        }
        return formatted.toString();
    }


    /**
     * Renvoie le résultat d'une recherche par numero du topUp
     *
     * @param list Liste du topUp
     * @return Une liste de topUp
     */
    public List<topUp> topUpResultSearch(List<topUp> list, String id) {
        List<topUp> topUpResultList = new ArrayList<topUp>();
        for (int i = 0; i < list.size(); i++) {
            // Spaces are removed from the stored number but not from id, so a query containing
            // spaces never matches. An empty id matches every entry.
            if (list.get(i).getPhoneNumber().replace(" ", "").toLowerCase().contains(id.toLowerCase())) {
                topUpResultList.add(list.get(i));
            }
        }

        return topUpResultList;

    }

    /**
     * Renvoie le résultat d'une recherche du topUp selon type et nombre limite
     *
     * @param ctx Context
     * @return Une liste de topUp
     */
    public List<topUp> topUpResultSearchSpinner(Context ctx, String type, int limit) {
        DatabaseHelper db = new DatabaseHelper(ctx);

        List<topUp> topUpResultList = db.getTopupByStatuWithLimit(type, limit);
        // The list is already built, so the helper can be closed before returning.
        db.close();
        return topUpResultList;

    }

    /**
     * Renvoie les résultats trouvés
     *
     * @param stock   Liste du stock
     * @param liste   Liste du produit
     * @param produit Requette de recherche
     * @return Une liste de résultats
     */
    public ArrayList<List> resultSearch(List<stock_tpe> stock, List<produit> liste, String produit) {
        List<produit> produit1 = new ArrayList<produit>();
        List<stock_tpe> stock1 = new ArrayList<stock_tpe>();
        ArrayList<List> resultat = new ArrayList<List>();
        for (int i = 0; i < liste.size(); i++) {
            if (liste.get(i).getNAME_PRODUIT().toLowerCase().contains(produit.toLowerCase())) {
                produit1.add(liste.get(i));
                // stock and liste are read by the same index, so they must be parallel lists in
                // the same order, with stock at least as long as liste. Otherwise get(i) throws
                // IndexOutOfBoundsException. The result always holds the stock list at index 0 and
                // the products at index 1.
                stock1.add(stock.get(i));

            }
        }
        resultat.add(stock1);
        resultat.add(produit1);

        return resultat;
    }

    /**
     * Renvoie les résultats trouvés
     *
     * @param stock   Liste du stock
     * @param liste   Liste du produit
     * @param produit Requette de recherche
     * @return Une liste de résultats
     */
    public ArrayList<List> resultSearchSpinner(List<stock_tpe> stock, List<produit> liste, String produit) {
        List<produit> produit1 = new ArrayList<produit>();
        List<stock_tpe> stock1 = new ArrayList<stock_tpe>();
        ArrayList<List> resultat = new ArrayList<List>();

        // For "Tous" the input lists themselves are returned, not copies, so later changes to
        // either one are seen by the caller. The match is exact and case-sensitive.
        if (produit.equals("Tous")) {
            resultat.add(stock);
            resultat.add(liste);
        } else {
            for (int i = 0; i < liste.size(); i++) {
                // The non-short-circuit | evaluates both contains calls. The outcome is the same
                // as with ||.
                if (produit.equals("HadarConsulting")) {
                    if (liste.get(i).getNAME_PRODUIT().toLowerCase().contains("imadrassa") |
                            liste.get(i).getNAME_PRODUIT().toLowerCase().contains("sosousted")) {
                        produit1.add(liste.get(i));
                        stock1.add(stock.get(i));

                    }
                } else if (produit.equals("AlgerieTelecom")) {
                    if (liste.get(i).getNAME_PRODUIT().toLowerCase().contains("idoom") |
                            liste.get(i).getNAME_PRODUIT().toLowerCase().contains("4glte")) {
                        produit1.add(liste.get(i));
                        stock1.add(stock.get(i));

                    }
                } else if (liste.get(i).getNAME_PRODUIT().toLowerCase().contains(produit.toLowerCase())
                ) {
                    produit1.add(liste.get(i));
                    stock1.add(stock.get(i));

                }
            }

            resultat.add(stock1);
            resultat.add(produit1);
        }


        return resultat;
    }

    /**
     * @param data  Liste des produits en ligne
     * @param input Requette de recherche
     * @return Une list des stock_online_item
     */
    public List<stock_online_item> resultSearchOnline(List<stock_online_item> data, String input) {
        List<stock_online_item> produit = new ArrayList<stock_online_item>();
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getNom_produit().toLowerCase().contains(input.toLowerCase())) {
                produit.add(data.get(i));
            }
        }

        return produit;
    }

    /**
     * @param data  Liste des produits en ligne
     * @param input Requette de recherche
     * @return Une list des stock_online_item
     */
    public List<stock_online_item> resultSearchSpinnerOnline(List<stock_online_item> data, String input) {
        List<stock_online_item> produit = new ArrayList<stock_online_item>();

        if (!input.equals("Tous")) {
            for (int i = 0; i < data.size(); i++) {
                if (input.equals("HadarConsulting")) {
                    if (data.get(i).getNom_produit().toLowerCase().contains("imadrassa") |
                            data.get(i).getNom_produit().toLowerCase().contains("sosousted")) {
                        produit.add(data.get(i));
                    }
                } else if (input.equals("AlgerieTelecom")) {
                    if (data.get(i).getNom_produit().toLowerCase().contains("idoom") |
                            data.get(i).getNom_produit().toLowerCase().contains("4glte")) {
                        produit.add(data.get(i));
                    }

                } else if (data.get(i).getNom_produit().toLowerCase().contains(input.toLowerCase())) {
                    produit.add(data.get(i));
                }
            }

            // Only a filtered search replaces data. For "Tous" the caller gets back its own list
            // object.
            data = produit;
        }

        return data;
    }

    /**
     * @param symb        Expression du séparateur
     * @param productName Nom du produit
     * @return Les deux dernières parties du nom, séparées par un espace
     */
    public String getLastAfterSymbol(String symb, String productName) {
        String[] productArray = productName.split(symb);
        // split takes symb as a regular expression and drops trailing empty parts. The name needs
        // at least two parts, or indexing throws ArrayIndexOutOfBoundsException. For example,
        // "a-b-c" with "-" gives "b c".
        return productArray[productArray.length - 2] + " " + productArray[productArray.length - 1];
    }

    /**
     * @param productName Nom du produit
     * @return La catégorie du produit
     */
    public String getProductCategorie(String productName) {
        String productCategorie = "VOUCHER";
        // The check ignores case. Any name without either word falls back to "VOUCHER".
        if (productName.toLowerCase().contains("rechargement") | productName.toLowerCase().contains("payement")) {
            productCategorie = "TAUPAP_PRODUCT";
        }
        return productCategorie;
    }


}
