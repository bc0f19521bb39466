/*
 * Binds appointment-history rows, each a map of string fields, to recycled list-item views.
 * getView takes the view holder kept in the view's tag and reads five keys from the row's map. It
 * clears any value that came out as the text "null" and fills the date, time, type, status and
 * consultation views. The type line shows only for two case codes. The label strings are read once
 * in the constructor and put in front of the type and status values.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvatia.utils.ConvertDate;

import java.util.ArrayList;
import java.util.HashMap;

public class Appointment_History_List_Adapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater=null;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Label prefixes are loaded from resources once in the constructor, so getView does not look
     * them up for each row.
     */
    String sOldCaseName="",sNewCaseName="",sTypeName="",sStatusName="";


    public Appointment_History_List_Adapter(Activity a, ArrayList<HashMap<String, String>> data) {
        activity = a;
        this.data = data;
        sOldCaseName = activity.getResources().getString(R.string.OldCase);
        sNewCaseName = activity.getResources().getString(R.string.NewCase);

        sTypeName = activity.getResources().getString(R.string.Type);
        sStatusName = activity.getResources().getString(R.string.Status);

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the row map; code that needs the row must read the data
     * list directly.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    class MyHolderView{
        TextView txtDate,txtTime,txtType,txtStatus,txtConsultation;

        MyHolderView(View view){
            txtDate= view.findViewById(R.id.txtDate);
            txtTime= view.findViewById(R.id.txtTime);
            txtType= view.findViewById(R.id.txtType);
            txtStatus= view.findViewById(R.id.txtStatus);
            txtConsultation= view.findViewById(R.id.txtConsultation);

        }
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        MyHolderView holder;
        // A view is inflated only when the list has no recycled one to offer; the holder stored in
        // its tag spares the findViewById calls when the view is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.appoitnemnt_history_list_adapter, null);
            holder = new MyHolderView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyHolderView) convertView.getTag();
        }
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap = data.get(position);
        // Appending to an empty string turns a missing key, which the map returns as null, into
        // the text "null"; e.g. no "Time" key gives "" + null = "null", which the checks below
        // reset to "".
        String sAppointmentDate ="",sTime="",sConsultation="",sCasType="",sStatus="";
        sAppointmentDate += dataMap.get("AppointmentDate");
        sTime += dataMap.get("Time");
        sConsultation += dataMap.get("Consultation");
        sCasType += dataMap.get("CaseType");
        sStatus += dataMap.get("Status");

        if(sTime.toLowerCase().equals("null"))
            sTime="";
        if(sAppointmentDate.toLowerCase().equals("null"))
            sAppointmentDate="";
        if(sCasType.toLowerCase().equals("null"))
            sCasType="";
        if(sStatus.toLowerCase().equals("null"))
            sStatus="";
        if(sConsultation.toLowerCase().equals("null"))
            sConsultation="";

        holder.txtDate.setText(ConvertDate.yyTOdd2(sAppointmentDate));
        // Removes the spaces around a colon, so "10 : 30" shows as "10:30".
        holder.txtTime.setText(sTime.replaceAll(" : ", ":"));
        // Code "9" shows the old-case label and "8" the new-case label; any other code, including
        // an empty one, hides the view. Every branch sets visibility because a recycled view keeps
        // whatever the previous row set.
        if (sCasType.equals("9")) {
            holder.txtType.setText(sTypeName + sOldCaseName);
            holder.txtType.setVisibility(View.VISIBLE);
        } else if (sCasType.equals("8")) {
            holder.txtType.setText(sTypeName + sNewCaseName);
            holder.txtType.setVisibility(View.VISIBLE);
        } else {
            holder.txtType.setVisibility(View.GONE);
        }
        holder.txtStatus.setText(sStatusName+sStatus);
        holder.txtConsultation.setText(sConsultation);
        return convertView;
    }
}
