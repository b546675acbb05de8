/*
 * Shows a frameless, full-screen dialog built from target_finish_fragment, with close and share
 * buttons and a backdrop that dismisses it. onCreate sets the style, onCreateView inflates,
 * onActivityCreated wires the clicks and the dismiss listener, and onStart reports the screen view
 * and stretches the window. The optional CongratulationListener set through setListener receives
 * onShare from the share button and onDismiss2 whenever the dialog is dismissed. If inflation
 * fails, an ErrorDialog is shown and later lifecycle steps skip their view work.
 */
package com.seltavio.drinkwaterpro.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltavio.common.ErrorDialog;
import com.seltavio.analytics.GoogleAnalyticsHelper;
import com.seltavio.drinkwaterpro.R;

public class CongratulationFragment extends DialogFragment {

    private TextView shareButton;
    private ImageView closeButton;
    /**
     * Optional; every call site checks it for null, so the dialog works without a listener.
     */
    private CongratulationListener cl;
    private boolean viewCreateFailed = false;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = null;
        try {
            root = inflater.inflate(R.layout.target_finish_fragment, container, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            viewCreateFailed = true;
            ErrorDialog ad = new ErrorDialog(getActivity());
            ad.show();
        }
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before DialogFragment builds its Dialog, for
        // STYLE_NO_FRAME and the transparent theme to take effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.dialog_theme_transparent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!viewCreateFailed) {
            bindViews();
        }
    }

    @Override
    public void onStart() {
        // Everything runs inside the try, so a failure here dismisses the dialog instead of
        // crashing; if dismissing also fails, that error is only logged.
        try {
            super.onStart();
            if (!viewCreateFailed) {
                GoogleAnalyticsHelper.sendScreenViewWithDebug(getContext(), "Congratulations");

                Dialog dialog = getDialog();
                if (dialog != null) {
                    // MATCH_PARENT in both directions makes the transparent root cover the whole
                    // screen, so taps outside the content land on the root's dismiss listener.
                    int width = ViewGroup.LayoutParams.MATCH_PARENT;
                    int height = ViewGroup.LayoutParams.MATCH_PARENT;
                    dialog.getWindow().setLayout(width, height);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                dismiss();
            }
            catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }
    }

    private void bindViews() {
        FrameLayout root = (FrameLayout) getView().findViewById(R.id.congratulation_root);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    dismissDialog();
            }
        });

        View dialog = getView().findViewById(R.id.congratulation_content);
        // The empty listener consumes clicks on the content so they never reach the root, whose
        // click listener would dismiss the dialog.
        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        closeButton = (ImageView) getView().findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });
        // SRC_IN keeps the close icon's shape but replaces its colour with gray_e5.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(getContext().getResources().getColor(R.color.gray_e5),
                PorterDuff.Mode.SRC_IN);
        closeButton.setColorFilter(filter);

        shareButton = (TextView) getView().findViewById(R.id.btn_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A share tap both dismisses the dialog and calls onShare, and the dismiss
                // listener then also sends onDismiss2, so the host gets both callbacks.
                dismissDialog();

                if (cl != null) {
                    cl.onShare();
                }
            }
        });

        shareButton.setAllCaps(true);

        // This replaces the listener DialogFragment registers in super.onActivityCreated, which
        // runs before bindViews. It forwards to the fragment's own onDismiss so that handling
        // still runs, then notifies the listener.
        getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CongratulationFragment.this.onDismiss(dialog);
                if (cl != null) {
                    cl.onDismiss2();
                }
            }
        });
    }

    /**
     * Any exception from dismiss is swallowed, so a click on close, share or the backdrop never
     * crashes the screen.
     */
    private void dismissDialog() {
        try {
            dismiss();
        } catch (Exception e) {

        }
    }

    public void setListener(CongratulationListener listener) {
        cl = listener;
    }

    public interface CongratulationListener {
        void onShare();
        void onDismiss2();
    }
}
