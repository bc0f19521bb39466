// Stand-in for the payment gateway SDK (com.paytm.pgsdk): billing is not rebuilt here. This file
// only carries an order to the stand-in TransactionManager, which answers unpaid.
package com.paytm.pgsdk;

/**
 * One order handed to the gateway: the merchant's order id, the transaction token the merchant's
 * server issued for it, and the amount in rupees as text.
 */
public class PaytmOrder {

    final String orderId;
    final String txnToken;
    final String amount;

    public PaytmOrder(String orderId, String txnToken, String amount) {
        this.orderId = orderId;
        this.txnToken = txnToken;
        this.amount = amount;
    }
}
