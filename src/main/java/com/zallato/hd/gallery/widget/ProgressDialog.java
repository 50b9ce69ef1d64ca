/*
 * Shows a dialog that cannot be cancelled, built from the progress_dialog layout in the
 * processDialog style, and keeps a reference to the layout's state text view.
 */
package com.zallato.hd.gallery.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zallato.hd.gallery.R;

public class ProgressDialog extends Dialog {

    private TextView messageView;

    public ProgressDialog(Context context) {
        super(context, R.style.processDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
        messageView = (TextView) view.findViewById(R.id.state);

        // The back key cannot dismiss it, so code has to close it.
        setCancelable(false);
        setContentView(view);
    }
}
