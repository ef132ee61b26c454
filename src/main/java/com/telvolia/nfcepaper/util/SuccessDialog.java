/*
 * Shows a one-button confirmation dialog, built from the success_dialog layout with a message
 * resource, and plays the default notification sound. One lazily created instance is shared. Its
 * MediaPlayer is made on the first call that finds a notification sound, using that call's
 * Context, and later calls replay it.
 */
package com.telvolia.nfcepaper.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvolia.nfcepaper.R;

public class SuccessDialog {
    private static SuccessDialog instance = null;
    private String TAG = "CustomDialog";
    private Context context;
    private MediaPlayer mp;
    private Ringtone mRingtone;

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static SuccessDialog getInstance() {
        if (instance == null) {
            synchronized (SuccessDialog.class) {
                if (instance == null) {
                    instance = new SuccessDialog();
                }
            }
        }

        return instance;
    }

    private SuccessDialog() {
    }

    public void showSuccessDialog(Context context, ViewGroup viewGroup, int msgID) {
        // Passing false uses viewGroup only for layout parameters, since the AlertDialog takes the
        // view through setView.
        final View dialog_view = LayoutInflater.from(context).inflate(R.layout.success_dialog, viewGroup, false);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        mBuilder.setView(dialog_view);

        final AlertDialog alertDialog = mBuilder.create();

        if (alertDialog.getWindow() != null) {
            Window window = alertDialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            // The sliding animation style is put on the window attributes before show() so that it
            // applies when the dialog appears.
            wlp.windowAnimations = R.style.SlidingUpDownDialogAnimation;
        }

        alertDialog.show();

        Button btnAction = dialog_view.findViewById(R.id.buttonOk);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OK button cancels the dialog, which also dismisses it.
                if (alertDialog != null) alertDialog.cancel();
            }
        });

        TextView contentTextView = dialog_view.findViewById(R.id.content);
        contentTextView.setText(msgID);

        // If no default notification sound exists, nothing plays and mp stays null, so the next
        // call tries again.
        if (mp == null) {
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (notification != null) {
                    mp = MediaPlayer.create(context, notification);
                    mp.setLooping(false);
                    mp.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mp.start();
        }
    }
}
