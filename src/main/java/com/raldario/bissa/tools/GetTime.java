/*
 * Reads the current date from a remote time server using the TCP time protocol, run as an
 * AsyncTask so the blocking call happens in the background.
 */
package com.raldario.bissa.tools;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.net.time.TimeTCPClient;

public class GetTime extends AsyncTask<Void, Void, Date> {


    public Date getTime() {
        Date dateTime = null;
        try {
            TimeTCPClient client = new TimeTCPClient();
            try {
                // Set timeout of 15 seconds
                client.setDefaultTimeout(15000);


                // Connecting to time server
                client.connect("time.nist.gov");
                dateTime =  client.getDate();


            }
            finally {
                // Disconnecting in finally closes the socket even when connect or getDate throws;
                // an IOException then leaves the returned date null.
                client.disconnect();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return dateTime;
    }

    @Override
    public Date doInBackground(Void... voids) {
        Date datet = getTime();

        Log.d("date", String.valueOf(datet));

        return datet;
    }
}
