/* Stand-in for the vendor UI library's ColorRotatingSpinnerDialog: a modal dialog showing its title
 * above an indeterminate spinning progress indicator. */
package com.color.support.dialog.app;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

public class ColorRotatingSpinnerDialog extends AlertDialog {

    public ColorRotatingSpinnerDialog(Context context) {
        super(context);
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        spinner.setPadding(padding, padding, padding, padding);
        setView(spinner);
    }
}
