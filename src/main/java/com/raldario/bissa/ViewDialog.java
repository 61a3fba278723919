/*
 * Shared message dialog. CustomDialog builds a new Dialog on the given activity each time it is
 * called. The setter methods, show and dismiss all act on the last dialog built, so CustomDialog
 * must be called before any of them.
 */
package com.raldario.bissa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Message dialog of the app. CustomDialog builds a new dialog at each call, so one ViewDialog
 * can show several results in turn.
 */
public class ViewDialog {

    Dialog dialog;
    TextView header, message;
    public Button postive_btn, negative_btn;

    // The dialog is built on the Activity given to CustomDialog: TopUp passes the application
    // context here, which cannot hold a window.
    public ViewDialog(Context context) {
    }

    /**
     * A type of -30, -10 or -40 gives the header one of three background colours; any other value
     * keeps the layout's colour.
     */
    public void CustomDialog(Activity activity, String title, String msg, int type) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_dialog);
        header = (TextView) dialog.findViewById(R.id.text_header);
        message = (TextView) dialog.findViewById(R.id.text_message);
        postive_btn = (Button) dialog.findViewById(R.id.btn_positive);
        negative_btn = (Button) dialog.findViewById(R.id.btn_negative);

        header.setText(title);
        if (type == -30) {
            header.setBackgroundColor(Color.parseColor("#2E7D32"));
        } else if (type == -10) {
            header.setBackgroundColor(Color.parseColor("#C62828"));
        } else if (type == -40) {
            header.setBackgroundColor(Color.parseColor("#E65100"));
        }
        message.setText(msg);

        // Each listener closes the dialog it was built with, even after a later call replaces the
        // field.
        final Dialog d = dialog;
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        };
        postive_btn.setOnClickListener(close);
        negative_btn.setOnClickListener(close);
    }

    public void setTextHeader(String text) {
        header.setText(text);
    }

    /**
     * Replaces the default close listener, so the new listener has to dismiss the dialog itself if
     * it should close.
     */
    public void setPositiveButton(String text, View.OnClickListener listener) {
        postive_btn.setText(text);
        postive_btn.setOnClickListener(listener);
    }

    /**
     * Works the same way for the negative button: the default close action is replaced.
     */
    public void setNegativeButton(String text, View.OnClickListener listener) {
        negative_btn.setText(text);
        negative_btn.setOnClickListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
