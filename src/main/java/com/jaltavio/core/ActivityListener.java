package com.jaltavio.core;

/**
 * Lets a list on the payment screen hand an action back to its activity, such as
 * ActJaltavioPay.DELETE_CARD_DETAILS with the card's details.
 */
public interface ActivityListener {
    void updateAction(int requestCode, Object itemObject);
}
