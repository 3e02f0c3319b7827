/*
 * A single app-wide, non-cancelable loading dialog held in a static field. Showing a new one first
 * closes any that is visible. Depending on configuration, its content is either an animated GIF
 * pulsing in opacity or the layout's standard progress bar.
 */
package com.seltetor.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.fragments.MainActivity;

public class Progresser
{

    /**
     * Shared by all callers, so at most one loader is tracked at a time.
     */
    private static ProgressDialog progressDlg = null;

    public static void show(Context context)
    {
        // An empty message is passed, and the message is not shown by the content view anyway.
        show(context, "");
    }

    public static void show(Context context, String message)
    {
        // Prevents stacking: a dialog still on screen is dismissed before the new one is created.
        close();
        progressDlg = new ProgressDialog(context);
        progressDlg.setCancelable(false);

        // Inflated from the main activity's inflater rather than from the given context.
        View view = MainActivity.mainActivityInstance.getLayoutInflater().inflate(R.layout.progress_dialog, null);
        if(SingleAppConfig.getInstance().getUseCustomLoader())
        {
            ImageView imageView = view.findViewById(R.id.loadingImage);

            Glide.with(MainActivity.mainActivityInstance).asGif().load(Integer.valueOf(R.drawable.animated_loader)).into(imageView);

            // Fades from fully transparent to opaque over 1000 ms, then back in reverse, so one
            // full pulse takes 2 seconds and repeats forever.
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(1000);
            animation.setInterpolator(new LinearInterpolator());
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            imageView.startAnimation(animation);
            imageView.setVisibility(View.VISIBLE);
        }
        else
        {
            ProgressBar progressBar = view.findViewById(R.id.progressBar1);
            progressBar.setVisibility(View.VISIBLE);
        }
        // The custom view is set after show, replacing the default progress-dialog content in the
        // now-created window.
        progressDlg.show();
        progressDlg.setContentView(view);
    }

    public static void close()
    {
        // The reference is cleared only when the dialog is showing; an existing but hidden dialog
        // stays referenced.
        if (progressDlg != null && progressDlg.isShowing())
        {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }

    public static boolean isProgressDialogShowing()
    {
        return progressDlg != null && progressDlg.isShowing();
    }

}
