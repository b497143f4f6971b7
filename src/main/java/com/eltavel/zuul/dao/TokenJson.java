package com.eltavel.zuul.dao;

/**
 * The token holder as the auth URL answers it.
 */
public class TokenJson {

    private String name;

    private String accountNo;

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getAccountNo() {
        return this.accountNo;
    }

    public void setAccountNo(final String accountNo) {
        this.accountNo = accountNo;
    }
}
