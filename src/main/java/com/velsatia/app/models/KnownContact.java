/*
 * ActiveAndroid model with a single jid column, read and written through one getter and setter.
 */
package com.velsatia.app.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;

public class KnownContact extends Model {

    @Column(name = "jid")
    private String jid;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

}
