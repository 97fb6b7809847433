/*
 * Immutable holder for the six text fields of a scanned contact, each set once by the constructor
 * and only read back through its getter. Nothing here checks, trims or parses the values, so a
 * missing field reaches readers exactly as the caller passed it.
 */
package com.syrivel.android.qrcode;

/**
 * A contact read from a scanned code. Missing fields are given by the caller as the text "null".
 */
public class Contact {

    private final String email;
    private final String name;
    private final String phone;
    private final String company;
    private final String jobTitle;
    private final String postal;

    public Contact(String email, String name, String phone, String company, String jobTitle, String postal) {
        this.email = email;
        this.name = name;
        this.phone = phone;
        this.company = company;
        this.jobTitle = jobTitle;
        this.postal = postal;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getCompany() {
        return company;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getPostal() {
        return postal;
    }
}
