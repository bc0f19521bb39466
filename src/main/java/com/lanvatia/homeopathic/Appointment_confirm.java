/*
 * Shows an appointment confirmation screen that prices a booking and submits it. onCreate wires
 * the views and starts DataAsync, which builds four fee options by day count and a courier list
 * from JSON cached in MySession. callSetPrice combines the selected fee, the larger of two
 * discount percentages, a courier charge and an optional coupon into the shared price strings.
 * Changes to consultation mode, day option, courier, coupon or address each rerun callSetPrice.
 * SaveAsync posts those strings to the service, then either opens the payment activity or, for a
 * zero total, records the payment at once.
 */
package com.lanvatia.homeopathic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.paytm.Paytm_Activity;
import com.lanvatia.utils.ConvertDate;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.GetJsonData;
import com.lanvatia.utils.GetResources;
import com.lanvatia.utils.HorizontalListView;
import com.lanvatia.utils.MyAsync;
import com.lanvatia.utils.MyKeyboard;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;
import com.lanvatia.utils.ToastMsg;
import com.google.android.material.textfield.TextInputEditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Appointment_confirm extends AppCompatActivity {

    LinearLayout layPaymentNow,layCourierType,layChangeAddress,layOnline,layPersonal,layCouponCode;
    Spinner spnCourierType;
    TextView txtType,txtNo,txtPatientName,txtAppointmentTime,txtPrice,txtNotes,txtDiscount,txtPersonal,txtOnline;
    HorizontalListView listViewDays;
    /**
     * True for the personal consultation mode and false for online. Personal mode drops both the
     * courier charge and any coupon from the price.
     */
    boolean isPersonal=true;
    Requirement_Type_List_Adapter requirement_type_list_adapter;
    ArrayList<HashMap<String, String>> stateArray = new ArrayList<>();

    /**
     * Courier values for the current selection, sent as-is on save. getCourierCharge clears all
     * three to empty strings when no courier applies.
     */
    String sCid="",sCourierName="",sCourierCharge="";
    /**
     * Both lists are filled together in DataAsync, so a spinner position indexes the raw row and
     * its displayed name alike.
     */
    ArrayList<HashMap<String, String>> courierTypeArray = new ArrayList<>();
    ArrayList<String> courierTypeArrayName = new ArrayList<>();

    /**
     * The day options shown in listViewDays, each holding a RequiredType label, a Price string and
     * an isSelected flag of "1" or "0".
     */
    ArrayList<HashMap<String, String>> RequiredArray = new ArrayList<>();
    /**
     * Index into RequiredArray of the option marked selected. The click handler moves the "1" flag
     * away from this index, and callSetPrice prices the row at this index.
     */
    int lastSelectedDay=0;
    /**
     * Locale.ENGLISH keeps a dot as the decimal separator, so strings such as sFeesFinal parse
     * back with Float.parseFloat in SaveAsync. The pattern has no grouping and at most two
     * decimals: 427.5f formats as "427.5" and 100f as "100".
     */
    DecimalFormat decimalFormat=new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    /**
     * Price strings rebuilt by callSetPrice and sent unchanged by SaveAsync. sDisPer is the
     * discount percentage and sDisAmount its amount, sFees is the undiscounted fee, and sFeesFinal
     * is the total charged.
     */
    String sDisAmount="",sDisPer="",sFees="",sFeesFinal="",sRequiredType="",sDiseaseTypeID1="";
    public static final String Key_RequiredType="RequiredType";
    public static final String Key_Price="Price";
    public static final String Key_isSelected="isSelected";
    public static final String Key_Cid="Cid";
    public static final String Key_CourierName="CourierName";

    public static final String Key_InStateCharge="InStateCharge";
    public static final String Key_OutStateCharge="OutStateCharge";

    public static final String Key_FeesDay15="FeesDay15";
    public static final String Key_FeesDay30="FeesDay30";
    public static final String Key_FeesDay45="FeesDay45";
    public static final String Key_FeesDay60="FeesDay60";
    DataAsync dataAsync;
    SaveAsync saveAsync;
    /**
     * isTest is forwarded to the payment activity as ISTEST. isNewCase selects which coupon
     * column, NewCase or OldCase, supplies the discount.
     */
    boolean isTest=false,isNewCase=true;
    /**
     * couponDiscount is a percentage when isCouponPer is true, otherwise a flat amount. Zero means
     * no coupon is applied.
     */
    float couponDiscount=0,fCourierCharge=0f;
    boolean isCouponPer=false;
    public static final String Key_ID="ID";

    public static final String Key_StateId="StateId";
    public static final String Key_StateName="StateName";
    public static final String Key_Name="Name";
    public static final String Key_Counsulting="Counsulting";

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.appointment_confirm);

        ImageView imgLeft=(ImageView)findViewById(R.id.imgLeft);
        ImageView imgRight=(ImageView)findViewById(R.id.imgRight);
        TextView txtTitle=(TextView)findViewById(R.id.txtTitle);
        txtTitle.setText(getResources().getString(R.string.ConfirmAppointment));
        imgLeft.setImageResource(R.drawable.back_icon_color);
        imgRight.setVisibility(View.GONE);
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        layPaymentNow=(LinearLayout)findViewById(R.id.layPaymentNow);
        spnCourierType=(Spinner)findViewById(R.id.spnCourierType);
        layCourierType=(LinearLayout)findViewById(R.id.layCourierType);
        layChangeAddress=(LinearLayout)findViewById(R.id.layChangeAddress);
        txtType=(TextView)findViewById(R.id.txtType);
        txtNo=(TextView)findViewById(R.id.txtNo);
        txtPatientName=(TextView)findViewById(R.id.txtPatientName);
        txtAppointmentTime=(TextView)findViewById(R.id.txtAppointmentTime);
        txtPrice=(TextView)findViewById(R.id.txtPrice);
        txtNotes=(TextView)findViewById(R.id.txtNotes);
        listViewDays=(HorizontalListView) findViewById(R.id.listViewDays);
        layOnline=(LinearLayout)findViewById(R.id.layOnline);
        layPersonal=(LinearLayout)findViewById(R.id.layPersonal);
        txtPersonal=(TextView)findViewById(R.id.txtPersonal);
        txtOnline=(TextView)findViewById(R.id.txtOnline);
        layCouponCode=(LinearLayout)findViewById(R.id.layCouponCode);
        txtDiscount=(TextView)findViewById(R.id.txtDiscount);
        // Overwritten at the end of onCreate, where online mode is chosen before the first
        // callConsultation.
        isPersonal=true;

        dataAsync=new DataAsync();
        saveAsync=new SaveAsync();

        layOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPersonal=false;
                callConsultation();
            }
        });

        layPersonal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPersonal=true;
                callConsultation();
            }
        });
        // A courier change alters fCourierCharge, so the total is recomputed.
        spnCourierType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                callSetPrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        listViewDays.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Clicking the already selected option does nothing. Otherwise the flag moves from
                // lastSelectedDay to the clicked index before the adapter refreshes and the price
                // is recomputed. For example, clicking index 2 while 0 is selected sets row 2 to
                // "1" and row 0 to "0".
                if (i!=lastSelectedDay)
                {
                    HashMap<String,String> map1=RequiredArray.get(i);
                    map1.put(Key_isSelected,"1");
                    RequiredArray.set(i,map1);

                    HashMap<String,String> map=RequiredArray.get(lastSelectedDay);
                    map.put(Key_isSelected,"0");
                    RequiredArray.set(lastSelectedDay,map);

                    requirement_type_list_adapter.notifyDataSetChanged();
                    lastSelectedDay=i;
                    callSetPrice();
                }
            }
        });
        layPaymentNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Payments started from this button always pass ISTEST "0".
                isTest=false;
                callSave();
            }
        });
        layCouponCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CouponCodeDialog(Appointment_confirm.this).show();
            }
        });
        layChangeAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AddressDialog(Appointment_confirm.this).show();
            }
        });

        // The screen opens in online mode. RequiredArray is still empty here, so the callSetPrice
        // inside callConsultation returns early, and the first real price comes from
        // DataAsync.onPostExecute.
        isPersonal=false;
        callConsultation();
        callDetails();

        // Concatenating with "" turns a null session value into the text "null", which is why both
        // "" and "null" count as no saved state. Without a state the address dialog opens straight
        // away.
        String sStateID=""+ MySession.get(getApplicationContext(),"StateID");
        Log.e("sStateID","sStateID = " + sStateID);
        if (sStateID.equals("") || sStateID.toLowerCase().equals("null"))
        {
            new AddressDialog(Appointment_confirm.this).show();
        }
    }

    public void getCourierCharge()
    {
        // Each call starts from a zero charge, so a failed parse below leaves the courier free
        // rather than keeping the previous amount.
        fCourierCharge=0;
        // With no options loaded, sRequiredType keeps its previous value.
        if (RequiredArray.size()!=0)
            sRequiredType=RequiredArray.get(lastSelectedDay).get(Key_RequiredType);

        // A "Consulting" type or personal mode hides the courier picker and clears the courier
        // fields, so SaveAsync sends empty strings for them.
        if (sRequiredType.equals("Consulting") || isPersonal)
        {
            layCourierType.setVisibility(View.GONE);
            fCourierCharge=0;
            sCid="";
            sCourierName="";
            sCourierCharge="";
        }
        else
        {
            layCourierType.setVisibility(View.VISIBLE);
            try {
                if (courierTypeArray.size()!=0)
                {
                    // Session StateID "1" selects the in-state charge, and any other value,
                    // including "null", selects the out-state charge. For example, with
                    // InStateCharge "40" and OutStateCharge "80", state "1" gives 40 and state "5"
                    // gives 80.
                    String sStateID=""+ MySession.get(getApplicationContext(),"StateID");
                    String InStateCharge=courierTypeArray.get(spnCourierType.getSelectedItemPosition()).get(Key_InStateCharge);
                    String OutStateCharge=courierTypeArray.get(spnCourierType.getSelectedItemPosition()).get(Key_OutStateCharge);
                    sCid=courierTypeArray.get(spnCourierType.getSelectedItemPosition()).get(Key_Cid);
                    sCourierName=courierTypeArray.get(spnCourierType.getSelectedItemPosition()).get(Key_CourierName);

                    if (sStateID.equals("1"))
                        fCourierCharge=Float.parseFloat(InStateCharge);
                    else
                        fCourierCharge=Float.parseFloat(OutStateCharge);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Kept as a formatted string for the save request. A charge of 40f becomes "40".
            sCourierCharge=decimalFormat.format(fCourierCharge);
        }
    }

    /**
     * Recomputes every price field from the selected day option, the discounts, the courier charge
     * and the coupon, and shows the total. Every selection change and every save calls it first,
     * so the save request uses current values. Any exception is logged and leaves the previous
     * price text on screen.
     */
    public void callSetPrice() {
        try {
            if (RequiredArray.size()==0)
                return;

            // Read before getCourierCharge so the price comes from the same selected row the
            // courier logic uses.
            HashMap<String,String> map=RequiredArray.get(lastSelectedDay);

            getCourierCharge();

            float fPrice=0,disPer=0f,disTimePer=0f;
            String sPrice= map.get(Key_Price);
            // A NumberFormatException leaves the fee at 0, and the whole price then reduces to the
            // courier charge.
            try {
                fPrice=Float.parseFloat(sPrice);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                disPer= Float.parseFloat(Appointment.p_PatientDiscount);
            } catch (NumberFormatException e) {

            }
            try {
                disTimePer= Float.parseFloat(Appointment.p_TimeDiscount);
            } catch (NumberFormatException e) {

            }
            // The chain keeps the larger of the patient and time-slot discount percentages. With
            // 10 and 15, disPer becomes 15.
            if (disPer==disTimePer) {
                disPer = disPer;
            } else if (disPer > disTimePer) {
                disPer = disPer;
            } else if (disPer < disTimePer) {
                disPer = disTimePer;
            } else {
                disPer = 0;
            }
            sDisPer="0";
            sDisAmount="0";
            // Without a discount, both strings stay "0" for the save request. Worked case: fee 500
            // at 15 percent gives sDisPer "15" and an amount of 75, so sDisAmount is "75".
            if (disPer>0) {
                sDisPer=decimalFormat.format(disPer);
                // disPer now holds the discount amount instead of the percentage
                disPer = (fPrice * disPer) / 100;
                sDisAmount=decimalFormat.format(disPer);
            }

            sFees=decimalFormat.format(fPrice);

            // Continuing the example, 500 minus 75 gives 425.
            float mPrice= fPrice-disPer;

            Log.e("fPrice","mPrice-"+mPrice);


            // The courier charge is added before the coupon, so a percentage coupon also reduces
            // the courier part: 425 plus 50 gives 475.
            mPrice=mPrice+fCourierCharge;

            if (couponDiscount>0)
            {
                txtDiscount.setVisibility(View.VISIBLE);
                // Percentage coupon: 10 percent of 475 is 47.5, the discount line reads "475 -
                // 47.5", and the total becomes 427.5.
                if (isCouponPer)
                {
                    float fDiscount= (mPrice*couponDiscount)/100;
                    txtDiscount.setText(decimalFormat.format(mPrice) + " - "+ decimalFormat.format(fDiscount) );
                    Log.e("discountCoup","mPrice-"+fDiscount);

                    mPrice= mPrice-fDiscount;
                }
                else {
                    // Flat coupon: the amount is subtracted and clamped at 0. A coupon of 100 on
                    // 475 gives 375, and a coupon of 600 gives 0.
                    txtDiscount.setText(decimalFormat.format(mPrice) + " - "+ decimalFormat.format(couponDiscount) );
                    Log.e("couponDiscount","mPrice-"+couponDiscount);

                    mPrice= Math.max(0, mPrice-couponDiscount);
                }
            }
            else
                txtDiscount.setVisibility(View.GONE);

            Log.e("couponDiscount","mPrice-"+couponDiscount);


            // Formatted with decimalFormat, so 427.5 shows as "₹427.5" and SaveAsync can parse it
            // back.
            sFeesFinal=decimalFormat.format(mPrice);

            txtPrice.setText("₹"+sFeesFinal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * caseType 0 is labelled as an old case, and any other value as a new case. This also sets
     * isNewCase for coupon lookup, then starts loading the fee options.
     */
    public void callDetails()
    {
        if (Appointment.caseType==0)
        {
            txtType.setText(getResources().getString(R.string.OldCase));
            isNewCase=false;
        }
        else {
            txtType.setText(getResources().getString(R.string.NewCase));
            isNewCase=true;
        }
        txtPatientName.setText(Appointment.p_PatientName);
        // The date string from the Appointment screen is converted by ConvertDate.yyTOdd2 for
        // display, followed by the slot time.
        txtAppointmentTime.setText(ConvertDate.yyTOdd2(Appointment.p_Date) + " " + Appointment.p_Time);

        callDataAsync();
    }

    /**
     * Applies the chosen consultation mode: it styles the two toggles, shows the matching terms
     * from session as HTML, and reprices.
     */
    public void callConsultation()
    {
        String details="";
        if (isPersonal)
        {
            // Leaving online mode discards the coupon, so switching back to online shows no
            // discount until a code is applied again.
            couponDiscount=0;
            layCouponCode.setVisibility(View.GONE);

            layOnline.setBackgroundResource(R.drawable.gray_curv_boarder);
            layPersonal.setBackgroundResource(R.drawable.main_curv);

            txtOnline.setTextColor(GetResources.getColor(this,R.color.clr_Black));
            txtPersonal.setTextColor(GetResources.getColor(this,R.color.clr_White));
            details=MySession.getDetails(getApplicationContext(),"PersonalConCondition");
        }
        else
        {
            layCouponCode.setVisibility(View.VISIBLE);

            layOnline.setBackgroundResource(R.drawable.main_curv);
            layPersonal.setBackgroundResource(R.drawable.gray_curv_boarder);

            txtOnline.setTextColor(GetResources.getColor(this,R.color.clr_White));
            txtPersonal.setTextColor(GetResources.getColor(this,R.color.clr_Black));
            details=MySession.getDetails(getApplicationContext(),"OnlineConCondition");
        }
        // The flag-taking Html.fromHtml overload exists only from API 24 (N), so older devices use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            txtNotes.setText(Html.fromHtml(details,Html.FROM_HTML_MODE_COMPACT));
        else
            txtNotes.setText(Html.fromHtml(details));

        callSetPrice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the loading task's onPostExecute from touching views after destruction,
        // and dismissing the dialog stops it from outliving the window.
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        if (dataAsync.pd != null && dataAsync.pd.isShowing())
            dataAsync.pd.dismiss();
    }

    /**
     * An AsyncTask instance can run only once, so a fresh DataAsync replaces any earlier one,
     * which is cancelled first.
     */
    public void callDataAsync() {
        if (!dataAsync.isCancelled()) {
            dataAsync.cancel(true);
        }
        dataAsync=new DataAsync();
        MyAsync.callAsync(dataAsync);
    }
    /**
     * Builds RequiredArray and the courier lists from JSON cached in MySession, then installs the
     * adapters and prices the default selection.
     */
    private class DataAsync extends AsyncTask<Void, Void, Void> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(Appointment_confirm.this);
            pd.setMessage(getResources().getString(R.string.PleaseWait));
            // The dialog can't be dismissed by the user, which blocks interaction until
            // onPostExecute's delayed dismiss.
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
            // The lists are replaced before the background work fills them, so a rerun never
            // appends to old data.
            RequiredArray = new ArrayList<>();
            courierTypeArray = new ArrayList<>();
            courierTypeArrayName = new ArrayList<>();
        }
        @Override
        protected Void doInBackground(Void... params) {
            HashMap<String,String> map;
            // FEES
            ArrayList<HashMap<String,String>> array= GetJsonData.getData(MySession.get(getApplicationContext(),"Fees"),"Table");
            for (int i=0;i<array.size();i++)
            {
                map=array.get(i);
                boolean isSelectedCase=false;
                // The fee row must match the case type: ID "9" for caseType 0 and ID "8"
                // otherwise. SaveAsync sends the same value as TypeId.
                if (Appointment.caseType==0) {
                    if (map.get(Key_ID).equals("9"))
                        isSelectedCase = true;
                    else
                        isSelectedCase = false;
                }
                else
                {
                    if (map.get(Key_ID).equals("8"))
                        isSelectedCase = true;
                    else
                        isSelectedCase = false;
                }
                // The matching row expands into four options, 15, 30, 45 and 60 days, with the
                // 15-day option selected. Each sits in its own try, so one failure doesn't drop
                // the rest. The loop breaks after the first matching row. With no match,
                // RequiredArray stays empty and callSetPrice shows no price.
                if (isSelectedCase) {
                    try {
                        HashMap<String, String> map1 = new HashMap<>();
                        map1.put(Key_RequiredType, "15 Days");
                        map1.put(Key_Price, map.get(Key_FeesDay15));
                        map1.put(Key_isSelected, "1");
                        RequiredArray.add(map1);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    try {
                        HashMap<String, String> map2 = new HashMap<>();
                        map2.put(Key_RequiredType, "30 Days");
                        map2.put(Key_Price, map.get(Key_FeesDay30));
                        map2.put(Key_isSelected, "0");
                        RequiredArray.add(map2);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    try {
                        HashMap<String, String> map3 = new HashMap<>();
                        map3.put(Key_RequiredType, "45 Days");
                        map3.put(Key_Price, map.get(Key_FeesDay45));
                        map3.put(Key_isSelected, "0");
                        RequiredArray.add(map3);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    try {
                        HashMap<String, String> map4 = new HashMap<>();
                        map4.put(Key_RequiredType, "60 Days");
                        map4.put(Key_Price, map.get(Key_FeesDay60));
                        map4.put(Key_isSelected, "0");
                        RequiredArray.add(map4);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                }
            }

            // COURIER CHARGE
            ArrayList<HashMap<String, String>> array1 = GetJsonData.getData(MySession.get(getApplicationContext(),"CourierCharge"),"Table");
            // Every courier row is kept, with its name at the same index, so spinner positions
            // line up with courierTypeArray.
            for (int i = 0; i < array1.size(); i++) {
                map = array1.get(i);
                courierTypeArray.add(map);
                courierTypeArrayName.add(map.get(Key_CourierName));
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            requirement_type_list_adapter = new Requirement_Type_List_Adapter(Appointment_confirm.this, RequiredArray);
            requirement_type_list_adapter.notifyDataSetChanged();
            listViewDays.setAdapter(requirement_type_list_adapter);

            ArrayAdapter<String> adapter1 =new ArrayAdapter<String>(Appointment_confirm.this,  R.layout.spinner_text, courierTypeArrayName);
            adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnCourierType.setAdapter(adapter1);

            // The Handler is created on the main thread in onPostExecute, so the Runnable runs
            // there after one second. It dismisses the loading dialog and prices the now-populated
            // list and spinner.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Appointment_confirm.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pd!=null)
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                            callSetPrice();
                        }
                    });
                }
            }, 1000);
        }
    }
    /**
     * When ConvertDate.isValidTime rejects the stored date and slot, a snackbar reports the slot
     * as unavailable and nothing is sent.
     */
    public void callSave() {
        if (ConvertDate.isValidTime(Appointment.p_Date,Appointment.p_Time)) {
            callSaveAsync();
        } else {
            ToastMsg.mSnakMsg(layPaymentNow,getResources().getString(R.string.Time_slot_not_available),2);
        }
    }
    public void callSaveAsync() {
        // Reprices first so the strings sent match the current selections. A running save is
        // cancelled and a new task is made, because each AsyncTask runs only once.
        callSetPrice();

        if (!saveAsync.isCancelled()) {
            saveAsync.cancel(true);
        }
        saveAsync=new SaveAsync();
        MyAsync.callAsync(saveAsync);
    }
    /**
     * Sends the booking and, for a zero total, also records the payment. onPostExecute then routes
     * to payment, a success message or an error.
     */
    private class SaveAsync extends AsyncTask<Void, Void, Void> {
        String Result = "";
        ProgressDialog pd;
        float mAmountCheck=0;
        String sGUIDC="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(Appointment_confirm.this);
            pd.setMessage(getResources().getString(R.string.PleaseWait));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            // mAmountCheck decides whether payment is needed. An unparseable total counts as 0,
            // which takes the no-payment path.
            try {
                mAmountCheck=Float.parseFloat(sFeesFinal);
            } catch (NumberFormatException e) {
                mAmountCheck=0;
            }
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                List para = new ArrayList<>();
                para.add(OB.SetData("AppointmentDate", Appointment.p_Date));
                para.add(OB.SetData("PatientId", Appointment.p_PatientID));
                para.add(OB.SetData("TimeSlotId", Appointment.p_TimeID));
                // The same case-type mapping as the fee row chosen in DataAsync.
                if (Appointment.caseType==0)
                    para.add(OB.SetData("TypeId", "9"));
                else
                    para.add(OB.SetData("TypeId", "8"));
                if (isPersonal)
                    para.add(OB.SetData("Consultation", "Personal"));
                else
                    para.add(OB.SetData("Consultation", "Online"));

                // Values prepared by callSetPrice and getCourierCharge. Courier fields are empty
                // strings when no courier applies.
                para.add(OB.SetData("MedicineDays",sRequiredType));
                para.add(OB.SetData("DiscountFees",sDisAmount));
                para.add(OB.SetData("Discount",sDisPer));
                para.add(OB.SetData("Fees",sFees));
                para.add(OB.SetData("TotalFees",sFeesFinal));
                para.add(OB.SetData(Key_Cid,sCid));
                para.add(OB.SetData(Key_CourierName,sCourierName));
                para.add(OB.SetData("CourierCharge",sCourierCharge));


                Context c=getApplicationContext();
                // isNull turns stored "null" text into empty strings before the address goes into
                // the request.
                String sAddress1=isNull(MySession.get(c,"Address1"));
                String sAddress2=isNull(MySession.get(c,"Address2"));
                String sAddressCity=isNull(MySession.get(c,"AddressCity"));
                String sPincode=isNull(MySession.get(c,"Pincode"));
                isNull(MySession.get(c,"StateName"));
                String sStateID=isNull(MySession.get(c,"StateID"));

                para.add(OB.SetData("AddressLine1",sAddress1));
                para.add(OB.SetData("AddressLine2",sAddress2));
                para.add(OB.SetData("AddressCity",sAddressCity));
                para.add(OB.SetData("ZipCode",sPincode));
                para.add(OB.SetData("StateId",sStateID));

                Log.e("Save Para", "-" + para.toString());
                Result = GetDataFromSVC.GetData("ED", para.toString(), "storeA_SaveAppointment");
                Log.e("Save Result", "-" + Result);

                // Success is detected by a case-insensitive "success" substring in the raw
                // response. GUIDC from the first Table row identifies the booking for payment.
                if (Result.toLowerCase().contains("success"))
                {
                    ArrayList<HashMap<String,String>> array= GetJsonData.getData(Result,"Table");
                    if (array.size()>0)
                    {
                        try {
                            sGUIDC=""+array.get(0).get("GUIDC");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A total of 0 or less skips the payment screen. The payment is reported
                        // as successful with PaymentId "0", and if that report's response lacks
                        // "success", Result is cleared so onPostExecute shows the generic error.
                        if (!(mAmountCheck>0))
                        {
                            List para2 = new ArrayList<>();
                            para2.add(OB.SetData("TranscationId",sGUIDC));
                            para2.add(OB.SetData("PaymentId","0"));
                            para2.add(OB.SetData("IsSuccess","true"));

                            Log.e("Paytm Para", "-" + para2.toString());

                            String Result2 = GetDataFromSVC.GetData("ED", para2.toString(), "storeA_PaymentSucess");

                            Log.e("Paytm Result", "-" + Result2);
                            if (!Result2.toLowerCase().contains("success"))
                                Result = "";

                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            try {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Result.toLowerCase().contains("success"))
            {
                // A positive total opens the payment activity with the booking GUIDC as PID and
                // the formatted total as RS.
                if (mAmountCheck>0)
                {
                    Intent i0=new Intent(Appointment_confirm.this, Paytm_Activity.class);
                    i0.putExtra("PID",sGUIDC);
                    i0.putExtra("RS",sFeesFinal);
                    if (isTest)
                        i0.putExtra("ISTEST","1");
                    else
                        i0.putExtra("ISTEST","0");
                    startActivity(i0);
                }
                else
                {
                    ToastMsg.mToastMsg(getApplicationContext(),getResources().getString(R.string.SuccApp),2);
                }
                // On success the previous Appointment screen, if still referenced, and this screen
                // are both closed.
                try {
                    if (Appointment.activity!=null)
                        Appointment.activity.finish();
                    finish();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            else if (Result.toLowerCase().contains("failed"))
                ToastMsg.mToastMsg(getApplicationContext(),"Time slot not available.",2);
            else
                ToastMsg.mToastMsg(getApplicationContext(),getResources().getString(R.string.Oops),2);
        }
    }

    /**
     * Collects a coupon code, then checks it against the coupon list fetched from the service. A
     * match sets couponDiscount and isCouponPer on the activity, and callSetPrice applies them.
     */
    public class CouponCodeDialog extends Dialog {
        public Context c;
        String sCouponCode="";

        TextInputEditText edCouponCode;
        LinearLayout laySave,layCancel;

        public CouponCodeDialog(Activity _c) {
            super(_c, R.style.MYDIALOG);
            this.c = _c;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // The dialog closes only through its own buttons.
            setCanceledOnTouchOutside(false);
            setCancelable(false);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.coupon_code_dialog);

            edCouponCode=(TextInputEditText)findViewById(R.id.edCouponCode);
            laySave=(LinearLayout)findViewById(R.id.laySave);
            layCancel=(LinearLayout)findViewById(R.id.layCancel);

            layCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    MyKeyboard.hideKeyboard(Appointment_confirm.this);
                }
            });
            laySave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sCouponCode=edCouponCode.getText().toString();
                    // An empty code is rejected in the field and no request is sent.
                    if (sCouponCode.equals(""))
                    {
                        edCouponCode.setError(getResources().getString(R.string.EnterCouponCode));
                        edCouponCode.requestFocus();
                        return;
                    }
                    MyKeyboard.hideKeyboard(Appointment_confirm.this);
                    new CouponAsync().execute();
                }
            });
        }


        private class CouponAsync extends AsyncTask<Void, Void, Void> {
            String Result = "";
            ArrayList<HashMap<String,String>> couponArray=new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }
            @Override
            protected Void doInBackground(Void... params) {
                Result = GetDataFromSVC.GetData("ED", "", "storeA_GetCoupon");
                Log.e("Coupon Result", "-" + Result);
                couponArray= GetJsonData.getData(Result,"Table");

                return null;
            }
            @Override
            protected void onPostExecute(Void result) {

                // The dialog closes before the result is checked, whether or not the code matched.
                dismiss();
                HashMap<String, String> map;
                // Reset first, so an unmatched code also removes any coupon applied earlier.
                couponDiscount=0f;

                for (int i = 0; i < couponArray.size(); i++) {
                    map = couponArray.get(i);
                    // Codes match case-insensitively, and only the first match is used. Prefixing
                    // with "" turns a missing CouponName into "null" rather than throwing.
                    if ((""+map.get("CouponName")).toLowerCase().equals(sCouponCode.toLowerCase()))
                    {
                        // A DiscountType of "per", in any case, makes the value a percentage.
                        // Anything else is a flat amount.
                        if ((""+map.get("DiscountType")).toLowerCase().equals("per"))
                            isCouponPer=true;
                        else
                            isCouponPer=false;

                        // New and old cases read different columns of the same coupon row. A value
                        // that doesn't parse leaves the discount at 0.
                        if (isNewCase)
                        {
                            String sNewCase=map.get("NewCase");
                            try {
                                couponDiscount=Float.parseFloat(sNewCase);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            String sOldCase=map.get("OldCase");
                            try {
                                couponDiscount=Float.parseFloat(sOldCase);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }

                // A discount of 0 is reported as an invalid code, even when a name matched.
                if (!(couponDiscount>0))
                {
                    ToastMsg.mSnakMsg(layCouponCode,getResources().getString(R.string.InvalidCouponCode),1);
                }
                callSetPrice();
            }
        }
    }

    /**
     * Turns the text "null", in any case, into an empty string so missing session values don't
     * appear in fields or requests. Any other input comes back unchanged.
     */
    public String isNull(String sData)
    {
        if (sData.toLowerCase().equals("null"))
            return "";
        else
            return sData;
    }

    /**
     * Fills stateArray for the state picker. The cached list is used when present, and the network
     * response only refreshes the cache.
     */
    private class StateAsync extends AsyncTask<Void, Void, Void> {
        String Result = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected Void doInBackground(Void... params) {
            stateArray = GetJsonData.getData(MySession.get(getApplicationContext(),"StateResult"),"Table");
            try {
                // The fresh response is cached only if it contains "Table", so an error response
                // doesn't overwrite a good cache.
                Result = GetDataFromSVC.GetData("ED", "", "storeA_GetState");
                Log.e("State Result", "-" + Result);
                if (Result.contains("Table")) {
                    MySession.set(getApplicationContext(),Result,"StateResult");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On the first run, with no cache, the list comes from the response just stored. When
            // that fetch also failed, the list stays empty.
            if (stateArray.size()==0)
                stateArray = GetJsonData.getData(MySession.get(getApplicationContext(),"StateResult"),"Table");
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
        }
    }
    /**
     * Edits the delivery address kept in MySession. Saving stores all fields, including StateID,
     * which getCourierCharge uses to pick the in-state or out-state charge, and then reprices.
     */
    public class AddressDialog extends Dialog
    {
        public Context c;
        String sAddress1="",sAddress2="",sCity="",sPincode="",sState="",sStateID="";
        TextInputEditText edAddress1,edAddress2,edCity,edPincode,edState;
        LinearLayout laySave,layCancel,layState;

        public AddressDialog(Activity _c) {
            super(_c, R.style.MYDIALOG);
            this.c = _c;
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            setCanceledOnTouchOutside(false);
            setCancelable(false);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Fields start from saved session values, with "null" shown as empty.
            sAddress1=isNull(MySession.get(_c,"Address1"));
            sAddress2=isNull(MySession.get(_c,"Address2"));
            sCity=isNull(MySession.get(_c,"AddressCity"));
            sPincode=isNull(MySession.get(_c,"Pincode"));
            sState=isNull(MySession.get(_c,"StateName"));
            sStateID=isNull(MySession.get(_c,"StateID"));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.address_dialog);

            edAddress1=(TextInputEditText)findViewById(R.id.edAddress1);
            edAddress2=(TextInputEditText)findViewById(R.id.edAddress2);
            edCity=(TextInputEditText)findViewById(R.id.edCity);
            edPincode=(TextInputEditText)findViewById(R.id.edPincode);
            edState=(TextInputEditText)findViewById(R.id.edState);
            laySave=(LinearLayout)findViewById(R.id.laySave);
            layCancel=(LinearLayout)findViewById(R.id.layCancel);
            layState=(LinearLayout)findViewById(R.id.layState);

            edAddress1.setText(sAddress1);
            edAddress2.setText(sAddress2);
            edCity.setText(sCity);
            edPincode.setText(sPincode);
            edState.setText(sState);

            layCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel works only once a state ID is saved. Before that, the dialog stays
                    // open and prompts for an address, so the first address must be saved.
                    String sStateID=""+ MySession.get(getApplicationContext(),"StateID");
                    if (!sStateID.equals("") && !sStateID.toLowerCase().equals("null"))
                    {
                        dismiss();
                    }
                    else {
                        ToastMsg.mToastMsg(getApplicationContext(),getResources().getString(R.string.enteraddress),1);
                    }
                }
            });
            laySave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sAddress1=edAddress1.getText().toString();
                    sAddress2=edAddress2.getText().toString();
                    sCity=edCity.getText().toString();
                    sPincode=edPincode.getText().toString();

                    if (sAddress1.equals(""))
                    {
                        edAddress1.setError(getResources().getString(R.string.enteraddress));
                        edAddress1.requestFocus();
                        return;
                    }
                    if (sCity.equals(""))
                    {
                        edCity.setError(getResources().getString(R.string.entercity));
                        edCity.requestFocus();
                        return;
                    }
                    if (sPincode.equals(""))
                    {
                        edPincode.setError(getResources().getString(R.string.enterPincode));
                        edPincode.requestFocus();
                        return;
                    }
                    if (sPincode.length()<6)
                    {
                        edPincode.setError(getResources().getString(R.string.enterPincode));
                        edPincode.requestFocus();
                        return;
                    }
                    // sStateID comes from the session or from the state picker, so a state must
                    // have been picked at least once.
                    if (sStateID.equals(""))
                    {
                        ToastMsg.mToastMsg(getApplicationContext(),getResources().getString(R.string.selectState),2);
                        return;
                    }

                    MySession.set(getApplicationContext(),sAddress1,"Address1");
                    MySession.set(getApplicationContext(),sAddress2,"Address2");
                    MySession.set(getApplicationContext(),sCity,"AddressCity");
                    MySession.set(getApplicationContext(),sPincode,"Pincode");
                    MySession.set(getApplicationContext(),sState,"StateName");
                    MySession.set(getApplicationContext(),sStateID,"StateID");
                    dismiss();
                    // The new state may change the courier charge, so the total is recomputed.
                    callSetPrice();
                }
            });
            layState.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The picker lists whatever stateArray holds at the time, so it may be empty
                    // until StateAsync finishes. A choice only updates this dialog, and nothing is
                    // stored until Save.
                    new DynamicListDialog(Appointment_confirm.this,getResources().getString(R.string.State), stateArray,Key_StateName,"", new DynamicListDialog.onSelectListener() {
                        @Override
                        public void onSelect(HashMap<String, String> SelectedMap) {
                            sState= SelectedMap.get(Key_StateName);
                            sStateID= SelectedMap.get(Key_StateId);
                            edState.setText(sState);
                        }
                        @Override
                        public void onCancel() {
                        }
                    }).show();
                }
            });
            // The state list is reloaded each time an address dialog is created.
            new StateAsync().execute();
        }
    }
}
