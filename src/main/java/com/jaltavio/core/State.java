/*
 * One state of the state picker: the code the payment request sends and the name the screen shows.
 * The picker lists the US states (with the District of Columbia) or the Canadian provinces and
 * territories.
 */
package com.jaltavio.core;

/**
 * Immutable pair of a short code and a display name. The pickers show getName, while the payment
 * request carries getCode: choosing "Ontario" sends "ON".
 */
public class State {
    /**
     * Sorted by state name, with the District of Columbia between Delaware and Florida, so it sits
     * at index 8. Adapter positions are indexes into this array, so Texas is at position 43 of 51;
     * inserting or reordering entries shifts every position after the change. The array reference
     * is final, but its elements could still be reassigned by code in this package.
     */
    static final State[] USA = {
            new State("AL", "Alabama"), new State("AK", "Alaska"), new State("AZ", "Arizona"),
            new State("AR", "Arkansas"), new State("CA", "California"), new State("CO", "Colorado"),
            new State("CT", "Connecticut"), new State("DE", "Delaware"), new State("DC", "District of Columbia"),
            new State("FL", "Florida"), new State("GA", "Georgia"), new State("HI", "Hawaii"),
            new State("ID", "Idaho"), new State("IL", "Illinois"), new State("IN", "Indiana"),
            new State("IA", "Iowa"), new State("KS", "Kansas"), new State("KY", "Kentucky"),
            new State("LA", "Louisiana"), new State("ME", "Maine"), new State("MD", "Maryland"),
            new State("MA", "Massachusetts"), new State("MI", "Michigan"), new State("MN", "Minnesota"),
            new State("MS", "Mississippi"), new State("MO", "Missouri"), new State("MT", "Montana"),
            new State("NE", "Nebraska"), new State("NV", "Nevada"), new State("NH", "New Hampshire"),
            new State("NJ", "New Jersey"), new State("NM", "New Mexico"), new State("NY", "New York"),
            new State("NC", "North Carolina"), new State("ND", "North Dakota"), new State("OH", "Ohio"),
            new State("OK", "Oklahoma"), new State("OR", "Oregon"), new State("PA", "Pennsylvania"),
            new State("RI", "Rhode Island"), new State("SC", "South Carolina"), new State("SD", "South Dakota"),
            new State("TN", "Tennessee"), new State("TX", "Texas"), new State("UT", "Utah"),
            new State("VT", "Vermont"), new State("VA", "Virginia"), new State("WA", "Washington"),
            new State("WV", "West Virginia"), new State("WI", "Wisconsin"), new State("WY", "Wyoming")};
    /**
     * Thirteen entries sorted by name, so Northwest Territories (NT) comes before Nova Scotia (NS)
     * and Ontario sits at position 8. The picker uses this array whenever ADStates is built with
     * isUsa false.
     */
    static final State[] CANADA = {
            new State("AB", "Alberta"), new State("BC", "British Columbia"), new State("MB", "Manitoba"),
            new State("NB", "New Brunswick"), new State("NL", "Newfoundland and Labrador"),
            new State("NT", "Northwest Territories"), new State("NS", "Nova Scotia"), new State("NU", "Nunavut"),
            new State("ON", "Ontario"), new State("PE", "Prince Edward Island"), new State("QC", "Quebec"),
            new State("SK", "Saskatchewan"), new State("YT", "Yukon")};

    /**
     * The value the payment request sends for the customer's state, such as "TX" or "ON".
     */
    private final String code;
    private final String name;

    public State(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
