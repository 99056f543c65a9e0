/*
 * Carries an order, with its id, description, amount, address parts, currency, customer and unique
 * reference, between Android components as a Parcelable. Code builds it with the no-arg
 * constructor and setters, writes it with writeToParcel and rebuilds it through CREATOR. A Parcel
 * is read back by position, so the field order in writeToParcel and in the private Parcel
 * constructor must stay identical. Every String getter except getCustomerUniqueReference goes
 * through FUtils.clearNull.
 */
package com.jaltavio.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltavio.util.FUtils;

public class OrderData implements Parcelable {
    /**
     * Android calls CREATOR to rebuild single instances and arrays when unparceling; it delegates
     * to the private Parcel constructor.
     */
    public static final Creator<OrderData> CREATOR = new Creator<OrderData>() {
        @Override
        public OrderData createFromParcel(Parcel source) {
            return new OrderData(source);
        }

        @Override
        public OrderData[] newArray(int size) {
            return new OrderData[size];
        }
    };
    private String orderId;
    private String orderDescription;
    /**
     * Written and read with writeDouble and readDouble, so the amount round-trips bit for bit.
     */
    private double orderAmount;
    private String state;
    private String postalCode;
    private String country;
    private Customer customer;
    private String currencyCode;
    private String customerUniqueReference;

    public OrderData() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, description, amount, customer,
     * currency, postal code, country, state, reference. Moving one read shifts every later field.
     */
    private OrderData(Parcel in) {
        orderId = in.readString();
        orderDescription = in.readString();
        orderAmount = in.readDouble();
        // customer is written with writeParcelable, which records its class, and is read back with
        // Customer's class loader; a null customer round-trips as null.
        customer = in.readParcelable(Customer.class.getClassLoader());
        currencyCode = in.readString();
        postalCode = in.readString();
        country = in.readString();
        state = in.readString();
        customerUniqueReference = in.readString();
    }

    public String getOrderDescription() {
        return FUtils.clearNull(orderDescription);
    }

    public String getCurrencyCode() {
        return FUtils.clearNull(currencyCode);
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getOrderId() {
        return FUtils.clearNull(orderId);
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(double orderAmount) {
        this.orderAmount = orderAmount;
    }

    public void setOrderDescription(String orderDescription) {
        this.orderDescription = orderDescription;
    }

    /**
     * Returns the raw field without FUtils.clearNull, unlike the other String getters, so null
     * passes through.
     */
    public String getCustomerUniqueReference() {
        return customerUniqueReference;
    }

    public void setCustomerUniqueReference(String customerUniqueReference) {
        this.customerUniqueReference = customerUniqueReference;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(orderDescription);
        dest.writeDouble(orderAmount);
        dest.writeParcelable(customer, flags);
        dest.writeString(currencyCode);
        dest.writeString(postalCode);
        dest.writeString(country);
        dest.writeString(state);
        dest.writeString(customerUniqueReference);
    }

    public String getState() {
        return FUtils.clearNull(state);
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return FUtils.clearNull(postalCode);
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return FUtils.clearNull(country);
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
