/*
 * A plain data holder that Gson writes and reads by field name, so name, number and blockVia are
 * the keys in the stored JSON; renaming a field stops saved values from loading into it.
 */
package com.solvonor.call.blocker.blacklist.calls.models;

/**
 * An entry of the black list, the white list or the blocked-call log, stored by Gson.
 */
public class Contact {
    private String name;
    private String number;
    private String blockVia;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBlockVia() {
        return blockVia;
    }

    public void setBlockVia(String blockVia) {
        this.blockVia = blockVia;
    }
}
