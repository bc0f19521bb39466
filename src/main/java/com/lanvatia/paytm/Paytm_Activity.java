/*
 * Pays for an order passed in as extras and reports the result. onCreate reads the order id,
 * amount and test flag, then starts TokenAsync. TokenAsync asks the stored checksum URL for a
 * transaction token. With no token it goes straight to callReport as unpaid; with one it hands the
 * order to the gateway's TransactionManager. Both gateway callbacks also end in callReport.
 * callReport runs ReportAsync, which posts the outcome to storeA_PaymentSucess, shows and toasts a
 * message, then returns to Home and finishes this activity.
 */
package com.lanvatia.paytm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvatia.homeopathic.Home;
import com.lanvatia.homeopathic.LocaleHelper;
import com.lanvatia.homeopathic.R;
import com.lanvatia.utils.GetDataFromSVC;
import com.lanvatia.utils.GetDataFromUrl;
import com.lanvatia.utils.MyAsync;
import com.lanvatia.utils.MySession;
import com.lanvatia.utils.OB;
import com.lanvatia.utils.ToastMsg;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;
import com.paytm.pgsdk.TransactionManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Pays for a saved appointment: extras PID (its GUIDC, used as the order id), RS (the amount) and
 * ISTEST ("1" for the gateway's test environment). Gets the order's token from the URL stored as
 * CheckSumURL, hands the order to the gateway, reports the outcome to storeA_PaymentSucess, tells
 * the user and returns to Home.
 */
public class Paytm_Activity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * This is the request code under which startTransaction opens the gateway's screen.
     */
    static final int REQUEST_CODE = 102;

    String sPID = "", sRS = "";
    boolean isTest = false;
    TextView txtStatus;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onAttach(this);
        setContentView(R.layout.paytm_activity);

        txtStatus = findViewById(R.id.txtStatus);
        progressBar = findViewById(R.id.progressBar);
        txtStatus.setText(getResources().getString(R.string.PayConnecting));

        // A missing extra becomes the text "null" here, not null, so the later string calls never
        // see null.
        sPID = "" + getIntent().getStringExtra("PID");
        sRS = "" + getIntent().getStringExtra("RS");
        // Only exactly "1" selects the test environment. A missing extra gives "null", which
        // selects production.
        isTest = ("" + getIntent().getStringExtra("ISTEST")).equals("1");

        MyAsync.callAsync(new TokenAsync());
    }

    /**
     * Asks the token URL for this order's transaction token; without one the order never reaches
     * the gateway and is reported unpaid.
     */
    private class TokenAsync extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            String sToken = "";
            try {
                // An empty stored URL means no token can be fetched, so the order is reported
                // unpaid without reaching the gateway.
                String sURL = MySession.get(getApplicationContext(), MySession.ShareCheckSumURL);
                if (sURL.equals("")) {
                    return "";
                }
                // Both values are URL-encoded. For example, order "A1" with amount "250" requests
                // <url>?orderid=A1&amount=250.
                String Result = GetDataFromUrl.GetData(sURL + "?orderid=" + URLEncoder.encode(sPID, "UTF-8")
                        + "&amount=" + URLEncoder.encode(sRS, "UTF-8"));
                Log.e("Token Result", "-" + Result);
                // GetDataFromUrl gives null on failure, and a reply without "token" gives "". A
                // reply that is not JSON throws, is caught, and also leaves "".
                if (Result != null) {
                    sToken = new JSONObject(Result).optString("token", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sToken;
        }

        @Override
        protected void onPostExecute(String sToken) {
            if (sToken.equals("")) {
                // No token: reported as not paid, with payment id "0" and no gateway message.
                callReport(false, "0", "");
                return;
            }
            TransactionManager transactionManager = new TransactionManager(new PaytmOrder(sPID, sToken, sRS),
                    new PaytmPaymentTransactionCallback() {
                        @Override
                        public void onTransactionResponse(Bundle inResponse) {
                            Log.e("Paytm Response", "-" + inResponse);
                            // Paid only when STATUS is exactly "TXN_SUCCESS". A missing STATUS
                            // becomes "null" and counts as unpaid.
                            boolean isPaid = ("" + inResponse.getString("STATUS")).equals("TXN_SUCCESS");
                            String sPaymentId = inResponse.getString("TXNID", "0");
                            callReport(isPaid, sPaymentId, "" + inResponse.getString("RESPMSG", ""));
                        }

                        @Override
                        public void onTransactionCancel(String inErrorMessage) {
                            // A cancelled transaction is reported like a failed one, with payment
                            // id "0" and the gateway's message.
                            callReport(false, "0", inErrorMessage);
                        }
                    });
            // Staging is the gateway's test environment and is set from the ISTEST extra.
            transactionManager.setStaging(isTest);
            transactionManager.startTransaction(Paytm_Activity.this, REQUEST_CODE);
        }
    }

    /**
     * The missing-token path and both gateway callbacks all end here, so every attempt is reported
     * once.
     */
    public void callReport(boolean isPaid, String sPaymentId, String sMessage) {
        MyAsync.callAsync(new ReportAsync(isPaid, sPaymentId, sMessage));
    }

    /**
     * Reports the outcome the same way Appointment_confirm reports a free booking, then tells the
     * user and goes back to Home.
     */
    private class ReportAsync extends AsyncTask<Void, Void, Void> {
        boolean isPaid;
        String sPaymentId, sMessage;

        ReportAsync(boolean isPaid, String sPaymentId, String sMessage) {
            this.isPaid = isPaid;
            this.sPaymentId = sPaymentId;
            this.sMessage = sMessage;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List para = new ArrayList<>();
            // The order id is sent as TranscationId. PaymentId is the gateway's TXNID, or "0" when
            // there was none.
            para.add(OB.SetData("TranscationId", sPID));
            para.add(OB.SetData("PaymentId", sPaymentId));
            // The flag is sent as the text "true" or "false".
            para.add(OB.SetData("IsSuccess", isPaid ? "true" : "false"));
            Log.e("Paytm Para", "-" + para.toString());
            // The server's answer is only logged. The user sees the payment outcome whatever the
            // report returns.
            String Result = GetDataFromSVC.GetData("ED", para.toString(), "storeA_PaymentSucess");
            Log.e("Paytm Result", "-" + Result);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressBar.setVisibility(View.GONE);
            String sMsg;
            if (isPaid) {
                sMsg = getResources().getString(R.string.PaySuccess);
            } else {
                sMsg = getResources().getString(R.string.PayFailed);
                // On failure, a non-empty gateway message is added on a second line below the
                // generic text.
                if (!sMessage.equals("")) sMsg = sMsg + "\n" + sMessage;
            }
            txtStatus.setText(sMsg);
            ToastMsg.mToastMsg(getApplicationContext(), sMsg, 2);

            Intent intent = new Intent(Paytm_Activity.this, Home.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing Home to the front and closes the
            // screens above it, instead of stacking a new Home.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }
}
