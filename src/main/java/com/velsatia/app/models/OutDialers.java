/*
 * Plain holder for five string properties per entry (code, name, dial_code, outdialer and
 * outdialer_regex), each with a getter and setter and no other logic.
 */
package com.velsatia.app.models;

public class OutDialers {

    private String code;
    private String name;
    private String dial_code;
    private String outdialer;
    /**
     * Kept only as text; nothing in this class compiles this pattern or checks input against it.
     */
    private String outdialer_regex;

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

    public String getDial_code() {
        return dial_code;
    }

    public void setDial_code(String dial_code) {
        this.dial_code = dial_code;
    }

    public String getOutdialer() {
        return outdialer;
    }

    public void setOutdialer(String outdialer) {
        this.outdialer = outdialer;
    }

    public String getOutdialer_regex() {
        return outdialer_regex;
    }

    public void setOutdialer_regex(String outdialer_regex) {
        this.outdialer_regex = outdialer_regex;
    }

}
