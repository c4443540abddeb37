/* Stand-in for the vendor UI library's ColorListDialog: a bottom-sheet AlertDialog holding a custom
 * header view above one button per item (each item style is used as its text appearance); a tap
 * reports the item index to the listener. */
package color.support.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import color.support.v7.app.AlertDialog;

public class ColorListDialog {
    private final Context mContext;
    private View mCustomView;
    private CharSequence[] mItems;
    private int[] mItemStyles;
    private DialogInterface.OnClickListener mListener;
    private AlertDialog mDialog;

    public ColorListDialog(Context context) {
        mContext = context;
    }

    public ColorListDialog setCustomView(View view) {
        mCustomView = view;
        return this;
    }

    public void setItems(CharSequence[] items, int[] itemStyleResIds, DialogInterface.OnClickListener listener) {
        mItems = items;
        mItemStyles = itemStyleResIds;
        mListener = listener;
    }

    public AlertDialog getDialog() {
        if (mDialog != null) {
            return mDialog;
        }
        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.VERTICAL);
        if (mCustomView != null) {
            content.addView(mCustomView);
        }
        for (int i = 0; mItems != null && i < mItems.length; i++) {
            Button item = new Button(mContext, null, android.R.attr.borderlessButtonStyle);
            if (mItemStyles != null && i < mItemStyles.length) {
                item.setTextAppearance(mItemStyles[i]);
            }
            item.setText(mItems[i]);
            final int which = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClick(mDialog, which);
                    }
                }
            });
            content.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        mDialog = new AlertDialog.Builder(mContext).setView(content).setDialogType(1).create();
        return mDialog;
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
