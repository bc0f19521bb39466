// Stand-in for the payment gateway SDK (com.paytm.pgsdk): billing is not rebuilt here. It opens no
// payment page and takes no money; every order is answered unpaid (STATUS "TXN_FAILURE").
package com.paytm.pgsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Runs one order through the gateway and reports the answer to the callback on the main thread,
 * after startTransaction has returned.
 */
public class TransactionManager {

    /**
     * Where the answer comes from. The stand-in's own answer is always unpaid; it is package-visible
     * so that only code in this package (tests) can put another answer here.
     */
    static Gateway gateway = new Gateway();

    static class Gateway {
        /**
         * The response bundle for order, or null when the user leaves the payment page.
         */
        Bundle answer(PaytmOrder order) {
            Bundle bundle = new Bundle();
            bundle.putString("ORDERID", order.orderId);
            bundle.putString("TXNAMOUNT", order.amount);
            bundle.putString("STATUS", "TXN_FAILURE");
            if (order.txnToken == null || order.txnToken.equals("")) {
                bundle.putString("RESPMSG", "Invalid transaction token");
            } else {
                bundle.putString("RESPMSG", "Payment not completed (payment gateway stand-in)");
            }
            return bundle;
        }
    }

    private final PaytmOrder order;
    private final PaytmPaymentTransactionCallback callback;
    private boolean staging = false;

    public TransactionManager(PaytmOrder order, PaytmPaymentTransactionCallback callback) {
        this.order = order;
        this.callback = callback;
    }

    /**
     * true sends the order to the gateway's test environment instead of the live one.
     */
    public void setStaging(boolean staging) {
        this.staging = staging;
    }

    /**
     * The real gateway would open its payment page from activity and use requestCode for the
     * result; the stand-in opens nothing and answers through the callback.
     */
    public void startTransaction(Activity activity, int requestCode) {
        Log.e("pgsdk", "stand-in gateway, order " + order.orderId + ", staging " + staging);
        new Handler(Looper.getMainLooper()).post(() -> {
            Bundle response = gateway.answer(order);
            if (response == null) {
                callback.onTransactionCancel("Transaction cancelled");
            } else {
                callback.onTransactionResponse(response);
            }
        });
    }
}
