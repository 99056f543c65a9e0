package com.jaltavio.core;

/**
 * This can be used to get the status of the payment
 */

public interface FPayListener {

    /**
     * This method is invoked when order has been paid successfully
     * @param transactionId Paid transaction id
     */
    void onTransactionSuccess(String transactionId, String orderId);

    /**
     * This method is invoked when order has failed to pay
     * @param orderId Failed order id
     */
    void onTransactionFailure(String transactionId, String orderId, String message);

    /**
     * This method is invoked when payment has been cancelled
     * @param orderId Cancelled order id
     */
    void onTransactionCancelled(String orderId);
}
