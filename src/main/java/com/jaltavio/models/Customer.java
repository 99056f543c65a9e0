/*
 * The paying customer of an order: name, email, mobile number with its phone code, city and
 * address. The host app builds it with the setters and hands it to OrderData, with which it
 * travels to the payment screen as a Parcelable. Every getter goes through FUtils.clearNull, so
 * an unset field reads as "".
 */
package com.jaltavio.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaltavio.util.FUtils;

public class Customer implements Parcelable {
    public static final Creator<Customer> CREATOR = new Creator<Customer>() {
        @Override
        public Customer createFromParcel(Parcel source) {
            return new Customer(source);
        }

        @Override
        public Customer[] newArray(int size) {
            return new Customer[size];
        }
    };
    private String name;
    private String email;
    private String mobile;
    private String phoneCode;
    private String city;
    private String address;

    public Customer() {
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    private Customer(Parcel in) {
        name = in.readString();
        email = in.readString();
        mobile = in.readString();
        phoneCode = in.readString();
        city = in.readString();
        address = in.readString();
    }

    public String getName() {
        return FUtils.clearNull(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return FUtils.clearNull(email);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return FUtils.clearNull(mobile);
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getPhoneCode() {
        return FUtils.clearNull(phoneCode);
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    public String getCity() {
        return FUtils.clearNull(city);
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return FUtils.clearNull(address);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(mobile);
        dest.writeString(phoneCode);
        dest.writeString(city);
        dest.writeString(address);
    }
}
