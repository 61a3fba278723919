/*
 * Start screen that sets up the server address on a background thread, then opens the login
 * screen.
 */
package com.raldario.bissa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.raldario.Utilitaire;

/**
 * Launcher: picks the server address that answers, then opens the login screen
 */
public class Splesh_screen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The login screen starts only after initAdress returns. finish then closes the
                // splash, so Back does not return to it.
                Utilitaire.initAdress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(Splesh_screen.this, LoginActivity.class));
                        finish();
                    }
                });
            }
        }).start();
    }
}
