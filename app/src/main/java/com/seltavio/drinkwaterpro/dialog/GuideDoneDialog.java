/*
 * Shows the guide_4 layout under the done title with a single OK button whose click handler has an
 * empty body.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.seltavio.drinkwaterpro.R;

public class GuideDoneDialog extends BaseDialog {

    public GuideDoneDialog(Context context) {
        super(context);
    }

    @Override
    int layoutId() {
        return R.layout.guide_4;
    }

    @Override
    void setupButtons() {
        setTitle(R.string.done);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.btnOK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * This layout needs no view setup.
     */
    @Override
    void initViews() {

    }

}
