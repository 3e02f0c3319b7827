/*
 * Static helpers that build alert dialogs from custom layouts. Each one creates and shows a
 * dialog, then swaps the window content for an inflated view. Most of them tint a layout's rounded
 * background border with the configured heading colour. Only show stores its dialog for a later
 * dismiss; the others close themselves through their buttons. Text-entry prompts are handed off to
 * EditTextDlg.
 */
package com.seltetor.widgets.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.listeners.AddItemListener;

public class Prompt
{

    /**
     * Holds only the dialog from the most recent show call, and it is overwritten on each call.
     */
    static AlertDialog alerter;

    public static void show(Context context, String title, String message)
    {
        alerter = new AlertDialog.Builder(context).create();
        // The window content is replaced after show, once the window exists.
        alerter.show();
        Window window = alerter.getWindow();
        View view = View.inflate(context, R.layout.alert_dialog, null);
        TextView alertTitle = view.findViewById(R.id.alert_title);
        alertTitle.setText(title);
        TextView alerText = view.findViewById(R.id.alert_text);
        alerText.setText(message);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.alert_dialog_layout_1);
        GradientDrawable drawable = (GradientDrawable) layout.getBackground();
        // Draws a 5-pixel border in the colour configured under the body_heading key over the
        // background of this layout.
        drawable.setStroke(5, SingleAppConfig.getInstance().colorForKey("body_heading"));

        window.setContentView(view);
    }

    public static void dismiss()
    {
        // Closes only the dialog from the latest show; dialogs from the other methods are not
        // tracked here.
        alerter.dismiss();
    }
    /**
     * Same content as show, but with the red layout, no border tint and no stored reference.
     */
    public static void showRedDialog(Context context, String title, String message)
    {
        AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.show();
        Window window = dlg.getWindow();
        View view = View.inflate(context, R.layout.alert_dialog_red, null);
        TextView alertTitle = view.findViewById(R.id.alert_title);
        alertTitle.setText(title);
        TextView alerText = view.findViewById(R.id.alert_text);
        alerText.setText(message);
        window.setContentView(view);
    }
    public static void showDialog(Context context, String title, String message)
    {
        showDialog(context, title, message, null);
    }

    public static void showDialog(Context context, String title, String message, final View.OnClickListener onOkClicked)
    {
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.show();
        Window window = dlg.getWindow();
        View view = View.inflate(context, R.layout.alert_dialog_ok_only, null);
        TextView alertTitle = view.findViewById(R.id.alert_title);
        alertTitle.setText(title);
        TextView alerText = view.findViewById(R.id.alert_text);
        // The message is parsed as HTML, so tags are rendered as formatting; when it is null, the
        // layout's own text remains.
        if (message != null)
            alerText.setText(Html.fromHtml(message));

        LinearLayout layout = view.findViewById(R.id.layout_1);
        GradientDrawable drawable = (GradientDrawable) layout.getBackground();
        drawable.setStroke(5, SingleAppConfig.getInstance().colorForKey("body_heading"));

        Button okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The caller's listener runs before the dialog closes and receives the OK button
                // as its view.
                if (onOkClicked != null)
                    onOkClicked.onClick(v);
                dlg.dismiss();
            }
        });

        window.setContentView(view);
    }

    /**
     * Without a hint, so the edit field keeps the layout's default.
     */
    public static void showEditTextDialog(Context context, String title, AddItemListener listener)
    {
        EditTextDlg dlg = new EditTextDlg(context);
        dlg.setDialogTitle(title);
        dlg.setOnAddItemListener(listener);
        dlg.show();
    }

    /**
     * The setters run before show, so the values are in place when the dialog builds its views.
     */
    public static void showEditTextDialog(Context context, String title, String hint, AddItemListener itemListener)
    {
        EditTextDlg dlg = new EditTextDlg(context);
        dlg.setDialogTitle(title);
        dlg.setOnAddItemListener(itemListener);
        dlg.setEditHint(hint);
        dlg.show();
    }

    public static void showOkCancelDialog(Context context, String title, String message)
    {
        showOkCancelDialog(context, title, message, null);
    }

    public static void showOkCancelDialog(Context context, String title, String message, final View.OnClickListener onOkClicked)
    {
        final AlertDialog dlg = new AlertDialog.Builder(context).create();
        dlg.show();
        Window window = dlg.getWindow();
        View view = View.inflate(context, R.layout.alert_dialog_ok_and_cancel, null);
        TextView alertTitle = view.findViewById(R.id.alert_title);
        alertTitle.setText(title);
        TextView alerText = view.findViewById(R.id.alert_text);
        // Set as plain text, unlike showDialog, so HTML tags appear literally.
        alerText.setText(message);

        LinearLayout layout = view.findViewById(R.id.layout_1);
        GradientDrawable drawable = (GradientDrawable) layout.getBackground();
        drawable.setStroke(5, SingleAppConfig.getInstance().colorForKey("body_heading"));

        // The stay button acts as OK, and the leave button acts as cancel.
        Button okButton = view.findViewById(R.id.stay_button);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (onOkClicked != null)
                    onOkClicked.onClick(v);
                dlg.dismiss();
            }
        });

        Button cancelButton = view.findViewById(R.id.leave_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel only closes the dialog and never calls the OK listener.
                dlg.dismiss();
            }
        });

        window.setContentView(view);
    }

}
