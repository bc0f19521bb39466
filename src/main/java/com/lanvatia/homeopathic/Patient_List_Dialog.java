/*
 * Shows a dialog listing at most five patients as fixed cards, each labelled with one entry's
 * patient name from the supplied list of maps. The constructor stores the list and the listener.
 * onCreate binds the views, hides every card, and then reveals one card per entry in list order,
 * so entries past the fifth never appear. Tapping a card dismisses the dialog and passes that
 * entry's id to onOpen. Tapping the main layout dismisses it and calls onCancel.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cancelling with the back key or an outside touch only dismisses the dialog and does not call the
 * listener.
 */
public class Patient_List_Dialog extends Dialog {

    public Activity mActivity;

    TextView txtP1, txtP2, txtP3, txtP4, txtP5;
    CardView crdP1, crdP2, crdP3, crdP4, crdP5;

    /**
     * Each map is read by Login_Activity.Key_Id for the id passed to onOpen and by Key_PatientName
     * for the card label.
     */
    ArrayList<HashMap<String, String>> AppointmentPatientArray = new ArrayList<HashMap<String, String>>();
    private final onSelectListener onSelectListener;
    View layMain;

    public interface onSelectListener {
        public void onCancel();

        public void onOpen(String PatientId);
    }

    public Patient_List_Dialog(Activity mActivity, ArrayList<HashMap<String, String>> AppointmentPatientArray, onSelectListener onSelectListener) {
        super(mActivity, R.style.MYDIALOG);

        // A transparent window background lets the layout draw its own shape instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        // Keeps the soft keyboard hidden when the dialog opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        this.mActivity = mActivity;
        this.AppointmentPatientArray = AppointmentPatientArray;
        this.onSelectListener = onSelectListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pationt_list_dialog);

        crdP1 = findViewById(R.id.crdP1);
        crdP2 = findViewById(R.id.crdP2);
        crdP3 = findViewById(R.id.crdP3);
        crdP4 = findViewById(R.id.crdP4);
        crdP5 = findViewById(R.id.crdP5);

        txtP1 = findViewById(R.id.txtP1);
        txtP2 = findViewById(R.id.txtP2);
        txtP3 = findViewById(R.id.txtP3);
        txtP4 = findViewById(R.id.txtP4);
        txtP5 = findViewById(R.id.txtP5);
        layMain = findViewById(R.id.layMain);

        // All cards start hidden so that only those with a matching list entry become visible
        // below.
        crdP1.setVisibility(View.GONE);
        crdP2.setVisibility(View.GONE);
        crdP3.setVisibility(View.GONE);
        crdP4.setVisibility(View.GONE);
        crdP5.setVisibility(View.GONE);

        // Each handler dismisses the dialog before calling the listener, so the listener runs with
        // the dialog already closing.
        layMain.setOnClickListener(v -> {
            dismiss();
            onSelectListener.onCancel();
        });

        // The index in each card handler is fixed. A GONE card receives no taps, so a card whose
        // entry does not exist never reaches its get call.
        crdP1.setOnClickListener(v -> {
            dismiss();
            onSelectListener.onOpen(AppointmentPatientArray.get(0).get(Login_Activity.Key_Id));
        });
        crdP2.setOnClickListener(v -> {
            dismiss();
            onSelectListener.onOpen(AppointmentPatientArray.get(1).get(Login_Activity.Key_Id));
        });
        crdP3.setOnClickListener(v -> {
            dismiss();
            onSelectListener.onOpen(AppointmentPatientArray.get(2).get(Login_Activity.Key_Id));
        });
        crdP4.setOnClickListener(v -> {
            dismiss();
            onSelectListener.onOpen(AppointmentPatientArray.get(3).get(Login_Activity.Key_Id));
        });
        crdP5.setOnClickListener(v -> {
            dismiss();
            onSelectListener.onOpen(AppointmentPatientArray.get(4).get(Login_Activity.Key_Id));
        });

        // Each threshold reveals one more card. A list of three entries shows cards one to three
        // and leaves four and five hidden. An empty list leaves only the main layout, which
        // cancels.
        if (AppointmentPatientArray.size() >= 1) {
            crdP1.setVisibility(View.VISIBLE);
            txtP1.setText(AppointmentPatientArray.get(0).get(Login_Activity.Key_PatientName));
        }
        if (AppointmentPatientArray.size() >= 2) {
            crdP2.setVisibility(View.VISIBLE);
            txtP2.setText(AppointmentPatientArray.get(1).get(Login_Activity.Key_PatientName));
        }
        if (AppointmentPatientArray.size() >= 3) {
            crdP3.setVisibility(View.VISIBLE);
            txtP3.setText(AppointmentPatientArray.get(2).get(Login_Activity.Key_PatientName));
        }
        if (AppointmentPatientArray.size() >= 4) {
            crdP4.setVisibility(View.VISIBLE);
            txtP4.setText(AppointmentPatientArray.get(3).get(Login_Activity.Key_PatientName));
        }
        if (AppointmentPatientArray.size() >= 5) {
            crdP5.setVisibility(View.VISIBLE);
            txtP5.setText(AppointmentPatientArray.get(4).get(Login_Activity.Key_PatientName));
        }
    }

}
