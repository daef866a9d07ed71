/*
 * Shows a no-title, transparent-background alert dialog whose title, body, button labels and
 * numeric id come from fragment arguments built by getAlertDialogFragment. The dialog shows one
 * button when the negative label is empty and two otherwise. Clicks and cancels are forwarded,
 * tagged with the id, to the hosting activity through AlertDialogClickListener. The id is read
 * from the arguments inside setDataOnView, so it is only valid after onCreateView has run that
 * method.
 */
package com.syritix.bluetoothsdp.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syritix.bluetoothsdp.R;

/**
 * Dialog fragment that reports button presses and cancellation back to its activity, keyed by the
 * dialog id.
 */
public class AlertDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String TAG = "AlertDialogFragment";
    /**
     * Filled from the arguments in setDataOnView; it stays 0 until then.
     */
    private int id;


    private AlertDialogClickListener listener;

    /**
     * Packs every value into the arguments bundle so the dialog can rebuild its view after the
     * fragment is recreated, such as on rotation.
     */
    public static AlertDialogFragment getAlertDialogFragment(String title, String body, String positive, String negative, int id){
        AlertDialogFragment instance = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(Utility.TITLE_KEY,title);
        bundle.putString(Utility.BODY_KEY,body);
        bundle.putString(Utility.POSITIVE_BUTTON_KEY,positive);
        bundle.putString(Utility.NEGATIVE_BUTTON_KEY,negative);
        bundle.putInt(Utility.DIALOG_ID_KEY, id);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity must implement AlertDialogClickListener, or this cast throws
        // ClassCastException.
        listener = ((AlertDialogClickListener) getActivity());
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(false);
        }
        View view = inflater.inflate(R.layout.fragment_alert,container,false);
        // Must run before the id check below, because this call is what sets id from the
        // arguments.
        setDataOnView(view);
        // Only the exit dialog (101) can be dismissed with back; every other id stays up until a
        // button is pressed.
        if (id != Utility.DIALOG_EXIT_KEY) {
            setCancelable(false);
        }
        return view;
    }

    private void setDataOnView(View view){
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.alert);
        TextView title = (TextView) view.findViewById(R.id.alert_title);
        TextView body = (TextView) view.findViewById(R.id.alert_body);
        TextView positiveButton = (TextView) view.findViewById(R.id.positive);

        Bundle bundle = getArguments();
        if (bundle != null){
            id = bundle.getInt(Utility.DIALOG_ID_KEY);
            title.setText(bundle.getString(Utility.TITLE_KEY));
            body.setText(bundle.getString(Utility.BODY_KEY));
            String positive = bundle.getString(Utility.POSITIVE_BUTTON_KEY);
            String negative = bundle.getString(Utility.NEGATIVE_BUTTON_KEY);

            // A non-empty negative label switches to the two-button row and hides the single
            // positive button; null or "" keeps the single-button layout.
            if (!TextUtils.isEmpty(negative)){
                TextView positiveValue = (TextView) view.findViewById(R.id.positiveButton);
                TextView negativeValue = (TextView) view.findViewById(R.id.negativeButton);
                LinearLayout button = (LinearLayout) view.findViewById(R.id.alert_button_holder);

                negativeValue.setText(negative);
                negativeValue.setOnClickListener(this);
                positiveValue.setText(positive);
                positiveValue.setOnClickListener(this);

                positiveButton.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
            } else{
                positiveButton.setText(positive);
                positiveButton.setOnClickListener(this);
            }
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onClick(View v) {
        dismiss();

        if (listener == null){
            dismiss();
            return;
        }


        // R.id.positive is the lone button of the one-button layout and R.id.positiveButton its
        // two-button counterpart, so both count as a positive answer.
        if (v.getId() == R.id.positiveButton || v.getId() == R.id.positive){
            listener.onPositiveClick(id);
        } else if (v.getId() == R.id.negativeButton){
            listener.onNegativeClick(id);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null){
            listener.onNegativeClick(id);
        }
    }

    public interface AlertDialogClickListener{
        void onPositiveClick(int id);
        void onNegativeClick(int id);
    }
}
