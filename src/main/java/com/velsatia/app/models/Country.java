/*
 * Plain holder for a country's code and name, with a getter and setter for each and no other
 * logic.
 */
package com.velsatia.app.models;

public class Country {

    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
