package com.paytm.pgsdk;

import android.os.Bundle;

/** Tests only: makes the gateway stand-in answer paid for every order, or puts its own unpaid answer back. */
public class PaidGateway extends TransactionManager.Gateway {

    public static void set(boolean paid) {
        TransactionManager.gateway = paid ? new PaidGateway() : new TransactionManager.Gateway();
    }

    @Override
    Bundle answer(PaytmOrder order) {
        Bundle bundle = super.answer(order);
        bundle.putString("STATUS", "TXN_SUCCESS");
        bundle.putString("RESPMSG", "Txn Success");
        bundle.putString("TXNID", "TXN" + order.orderId.hashCode());
        return bundle;
    }
}
