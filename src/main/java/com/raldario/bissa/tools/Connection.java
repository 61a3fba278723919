/*
 * Sends a map of parameters as JSON to a URL and returns the reply as a string map, or a map
 * holding MSG set to NO_INTERNET when no connection is detected.
 */
package com.raldario.bissa.tools;

import android.content.Context;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raldario.bissa.ConnectionDetector;

import java.util.HashMap;
import java.util.Map;

public class Connection {

    public Map<String,String> sendToServer(Context context, String Conf_url, Map Conf_JsonParams) {

        Map<String,String> response = new HashMap<String,String>();

        // detect Internet connection
        ConnectionDetector cd = new ConnectionDetector(context);

        // Check if internet present
        if(cd.isConnectingToInternet(context))
        {

            // Relaxing the thread policy lets the request below run on whichever thread calls
            // this, including the main thread, without NetworkOnMainThreadException.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            Log.d("uri", " ############## uri ############# " + Conf_url);
            HTTP_process httpProcess = new HTTP_process();
            Gson gson = new GsonBuilder().create();
            // Gson turns the parameter map into a JSON string, which goes with the URL to
            // HTTP_process.getURL, whose returned map replaces the empty response.
            String data = gson.toJson(Conf_JsonParams,Map.class);
            response = httpProcess.getURL(Conf_url,data);



            Log.d("response: ",response.toString());



        }else{

            Log.d("Connexion","impossible to internet");

            response.put("MSG","NO_INTERNET");


        }

        return response;
    }
}
