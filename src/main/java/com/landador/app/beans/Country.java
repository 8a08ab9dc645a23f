/*
 * Plain holder for a country's name, short code, dialing code and a flag identifier, which is kept
 * as a String.
 */
package com.landador.app.beans;

public class Country {

    public String name;
    public String nameCode;
    public String phoneCode;

    public String flagResID;

    /**
     * The no-argument form leaves every field null.
     */
    public Country() {
    }

    public String getFlagResID() {
        return flagResID;
    }

    public String getName() {
        return name;
    }

    public String getNameCode() {
        return nameCode;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setFlagResID(String flagResID) {
        this.flagResID = flagResID;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNameCode(String nameCode) {
        this.nameCode = nameCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

    /**
     * The argument order differs from the field order: code, phone code, name, then flag, which is
     * stored into flagResID.
     */
    public Country(String nameCode, String phoneCode, String name, String flag){
        this.nameCode = nameCode;
        this.phoneCode = phoneCode;
        this.name = name;
        this.flagResID = flag;
    }
}
