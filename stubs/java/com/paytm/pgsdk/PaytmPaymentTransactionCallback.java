// Stand-in for the payment gateway SDK (com.paytm.pgsdk): billing is not rebuilt here. This is the
// callback through which the stand-in TransactionManager reports its (unpaid) answer.
package com.paytm.pgsdk;

import android.os.Bundle;

public interface PaytmPaymentTransactionCallback {

    /**
     * The gateway's answer for the order: STATUS (TXN_SUCCESS or TXN_FAILURE), RESPMSG, ORDERID,
     * TXNAMOUNT and, when the gateway made a transaction, TXNID.
     */
    void onTransactionResponse(Bundle inResponse);

    /**
     * The user left the payment page without paying.
     */
    void onTransactionCancel(String inErrorMessage);
}
