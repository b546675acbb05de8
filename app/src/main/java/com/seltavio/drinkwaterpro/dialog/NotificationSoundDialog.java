/*
 * Shows a choice of four notification sounds and reports the user's pick through SoundListener.
 * Each tap dismisses the dialog and then calls one of the listener's four methods. Cancelling the
 * dialog calls none of them.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.seltavio.drinkwaterpro.R;

public class NotificationSoundDialog extends BaseDialog {

    /**
     * There is one callback for each sound row in the layout. The listener must be non-null,
     * because the click handlers call it without a check.
     */
    public interface SoundListener {
        void onClassicSoundSelected();

        void onClassicSound2Selected();

        void onStyleSoundSelected();

        void onCustomSoundSelected();
    }

    private SoundListener listener;

    public NotificationSoundDialog(Context context, SoundListener listener) {
        super(context);
        this.listener = listener;
        // A back press or a touch outside closes the dialog without any SoundListener call.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    int layoutId() {
        return R.layout.notification_sound_dialog;
    }

    @Override
    void setupButtons() {
    }

    @Override
    void initViews() {
        TextView soundButton1 = findViewById(R.id.btn_classic_sound);
        soundButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callback runs, and all four rows use this
                // same order.
                NotificationSoundDialog.this.dismiss();
                NotificationSoundDialog.this.listener.onClassicSoundSelected();
            }
        });
        TextView soundButton2 = findViewById(R.id.btn_classic_sound2);
        soundButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationSoundDialog.this.dismiss();
                NotificationSoundDialog.this.listener.onClassicSound2Selected();
            }
        });
        TextView styleSoundButton = findViewById(R.id.btn_style_sound);
        styleSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationSoundDialog.this.dismiss();
                NotificationSoundDialog.this.listener.onStyleSoundSelected();
            }
        });
        TextView customSoundButton = findViewById(R.id.btn_custom);
        customSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationSoundDialog.this.dismiss();
                NotificationSoundDialog.this.listener.onCustomSoundSelected();
            }
        });
    }
}
