/*
 * A text-entry dialog with a title, an optional hint and two buttons; only the stay button hands
 * the typed text to the listener. The setters store values in fields, and onCreate reads them when
 * the dialog is first built, so they must be called before show. The soft keyboard is toggled when
 * the dialog appears, and dismiss always hides it before closing.
 */
package com.seltetor.widgets.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.listeners.AddItemListener;
import com.seltetor.utils.StringUtils;
import com.seltetor.utils.Utils;

public class EditTextDlg extends Dialog
{
    /**
     * Read once in onCreate; changing it after the dialog is first built does not update the
     * title.
     */
    private String title;
    private String hint;
    /**
     * May stay null, in which case the stay button only closes the dialog.
     */
    private AddItemListener addItemListener;
    private EditText editText;

    public EditTextDlg(Context context)
    {
        super(context, R.style.edittext_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog_edittext);
        TextView alertTitle = findViewById(R.id.alert_title);
        alertTitle.setText(title);
        editText = findViewById(R.id.alert_text);
        // A null or empty hint keeps whatever hint the layout defines.
        if (!StringUtils.isEmpty(hint))
            editText.setHint(hint);

        Button stayButton = findViewById(R.id.stay_button);
        stayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog closes first, which hides the keyboard, and the text is still read
                // afterwards because the view outlives the dismissal.
                dismiss();
                if (addItemListener != null)
                    addItemListener.onAddItem(editText.getText().toString());
            }
        });

        Button leaveButton = findViewById(R.id.leave_button);
        leaveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        // Registered here so the keyboard is requested each time the dialog window is shown.
        setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface arg0)
            {
                Utils.toggleSoftInput(getContext());
            }
        });
    }

    @Override
    public void dismiss()
    {
        // Both buttons route through this override, so the keyboard is hidden on either path
        // before the window goes away.
        Utils.hideSoftInput(getContext(), editText);
        super.dismiss();
    }

    public void setDialogTitle(String title)
    {
        this.title = title;
    }

    public void setOnAddItemListener(AddItemListener listener)
    {
        addItemListener = listener;
    }

    public void setEditHint(String hint)
    {
        this.hint = hint;
    }

}
