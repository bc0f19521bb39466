/*
 * Binds appointment rows, each a map of string fields, to recycled card views that show date,
 * time, patient name and consultation. getView reuses the view holder stored in the view's tag and
 * reads four keys from the row. It then colours the whole row by consultation type. A consultation
 * text containing "online" in any letter case gives a green background with white text; any other
 * text gives a white background with black text.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lanvatia.utils.ConvertDate;
import com.lanvatia.utils.GetResources;

import java.util.ArrayList;
import java.util.HashMap;

public class Appointment_List_Adapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater=null;
    private ArrayList<HashMap<String, String>> data;

    public Appointment_List_Adapter(Activity a, ArrayList<HashMap<String, String>> data) {
        activity = a;
        this.data = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position rather than the row map, the same as getItemId.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    class MyHolderView{
        LinearLayout lay;
        CardView crdMain;
        TextView txtDate,txtTime,txtName,txtConsultation;
        MyHolderView(View view){
            lay= view.findViewById(R.id.lay);
            crdMain= view.findViewById(R.id.crdMain);
            txtDate= view.findViewById(R.id.txtDate);
            txtTime= view.findViewById(R.id.txtTime);
            txtName= view.findViewById(R.id.txtName);
            txtConsultation= view.findViewById(R.id.txtConsultation);

        }
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        MyHolderView holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.appoitnemnt_list_adapter, null);
            holder = new MyHolderView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyHolderView) convertView.getTag();
        }
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap = data.get(position);
        // Concatenating with "" turns a missing key into the text "null"; only the time and date
        // are then reset to empty before display.
        String sAppointmentDate ="",sTime="",sName="",sConsultation="";
        sAppointmentDate += dataMap.get("AppointmentDate");
        sTime += dataMap.get("Time");
        sName += dataMap.get("PatientName");
        sConsultation += dataMap.get("Consultation");

        if(sTime.toLowerCase().equals("null"))
            sTime="";
        if(sAppointmentDate.toLowerCase().equals("null"))
            sAppointmentDate="";


        holder.txtDate.setText(ConvertDate.yyTOdd2(sAppointmentDate));
        // Collapses " : " to ":", e.g. "09 : 15" becomes "09:15".
        holder.txtTime.setText(sTime.replaceAll(" : ", ":"));
        holder.txtName.setText(sName);
        holder.txtConsultation.setText(sConsultation);
        // Both branches set the background and all four text colours, because a recycled view
        // would otherwise keep the previous row's scheme. The match ignores case, so "Online
        // Consultation" turns the row green and "Clinic" leaves it white.
        if(sConsultation.toLowerCase().contains("online")){
            holder.lay.setBackgroundColor(GetResources.getColor(activity, R.color.clr_green));

            holder.txtDate.setTextColor(GetResources.getColor(activity, R.color.clr_White));
            holder.txtTime.setTextColor(GetResources.getColor(activity, R.color.clr_White));
            holder.txtName.setTextColor(GetResources.getColor(activity, R.color.clr_White));
            holder.txtConsultation.setTextColor(GetResources.getColor(activity, R.color.clr_White));

        }else {
            holder.lay.setBackgroundColor(GetResources.getColor(activity, R.color.clr_White));

            holder.txtDate.setTextColor(GetResources.getColor(activity, R.color.clr_Black));
            holder.txtTime.setTextColor(GetResources.getColor(activity, R.color.clr_Black));
            holder.txtName.setTextColor(GetResources.getColor(activity, R.color.clr_Black));
            holder.txtConsultation.setTextColor(GetResources.getColor(activity, R.color.clr_Black));

        }
        return convertView;
    }
}
