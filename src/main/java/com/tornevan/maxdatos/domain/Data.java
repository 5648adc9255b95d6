/*
 * Builds a user from one backend JSON object. optInt and optString give 0 or an empty string for a
 * missing key instead of throwing.
 */
package com.tornevan.maxdatos.domain;

import org.json.JSONObject;

/**
 * The user as the backend returns it, with the token that keeps the session.
 */
public class Data {

    private final int id;
    private final String name;
    private final String phone;
    /**
     * This is not read from the JSON. It stays null until setRememberToken is called, and
     * SessionStore.save stores whatever it holds.
     */
    private String rememberToken;

    public Data(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        phone = json.optString("phone");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getRememberToken() {
        return rememberToken;
    }

    public void setRememberToken(String rememberToken) {
        this.rememberToken = rememberToken;
    }
}
