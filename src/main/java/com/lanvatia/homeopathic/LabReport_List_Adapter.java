/*
 * Turns lab report rows, one map per row, into list items that show a converted date and a notes
 * line. getView reuses recycled rows through a view holder and reads each row with the
 * History_Appointment keys.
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

public class LabReport_List_Adapter extends BaseAdapter
{
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater = null;
    String sNoteName = "";

    public LabReport_List_Adapter(Activity a, ArrayList<HashMap<String, String>> d)
    {
        activity = a;
        data = d;
        // The notes label is read from resources once and reused as the prefix of every second
        // line.
        sNoteName = a.getResources().getString(R.string.Notes);
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount()
    {
        return data.size();
    }

    /**
     * Returns the position itself rather than the row map.
     */
    public Object getItem(int position)
    {
        return position;
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        MyHolderView holder;
        // A new row is inflated only when no recycled view is passed in. The holder kept in the
        // view's tag avoids repeating the findViewById lookups.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.lab_report_list_adapter, null);
            holder = new MyHolderView(convertView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (MyHolderView) convertView.getTag();
        }
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap = data.get(position);

        String sDate = "" + dataMap.get(History_Appointment.Key_LabDate);
        String sLabReportOf = "" + dataMap.get(History_Appointment.Key_ReportOf);

        // Missing keys and JSON nulls arrive as the text "null" after the string concatenation
        // above, and are blanked here.
        if (sDate.toLowerCase().equals("null"))
        {
            sDate = "";
        }
        if (sLabReportOf.toLowerCase().equals("null"))
        {
            sLabReportOf = "";
        }

        holder.txt1.setText(ConvertDate.yyTOdd2(sDate));

        // The label and the report text are joined with no separator; with report text Blood, the
        // line is the label immediately followed by Blood.
        if (sLabReportOf.equals(""))
            holder.txt2.setText(sNoteName);
        else
            holder.txt2.setText(sNoteName + sLabReportOf);

        return convertView;
    }

    class MyHolderView
    {
        TextView txt1;
        TextView txt2;

        MyHolderView(View vv)
        {
            txt1 = vv.findViewById(R.id.txt1);
            txt2 = vv.findViewById(R.id.txt2);
        }
    }
}
