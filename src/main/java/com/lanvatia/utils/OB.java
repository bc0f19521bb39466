/*
 * Wraps a column name and its data as the JSON text {"ColumnName":…,"ColumnData":…}, returning ""
 * if building it throws.
 */
package com.lanvatia.utils;

import org.json.JSONObject;

public class OB
{

    public static String SetData(String column,String data)
    {
        JSONObject ob=new JSONObject();
        String result = "";
        try {
            ob.put("ColumnName", column);
            ob.put("ColumnData", data);
            result = ob.toString();

        }catch (Exception e)
        {

        }
        return result;
    }



}
