/*
 * Holds one ignore_url row as MyBatis maps it, with a getter and setter for each of the four
 * columns.
 */
package com.eltavel.zuul.dao;

/**
 * One row of ignore_url: a whitelisted URL (status 1) or IP (status 2).
 */
public class IgnoreVo {

    /**
     * Null until the row is stored. insert then fills it from the generated key.
     */
    private Long id;

    private String name;

    private Integer status;

    /**
     * Scopes the entry to one application, and the mapper's reads filter by it.
     */
    private String appCode;

    public Long getId() {
        return this.id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Integer getStatus() {
        return this.status;
    }

    public void setStatus(final Integer status) {
        this.status = status;
    }

    public String getAppCode() {
        return this.appCode;
    }

    public void setAppCode(final String appCode) {
        this.appCode = appCode;
    }
}
