/*
 * Keeps settings and login state in the private "piste" SharedPreferences. Each getter returns a
 * built-in default until its setter has run, and setters write with apply(), so the new value is
 * visible at once while the disk write finishes later. The saved password is stored only in the
 * form produced by Crypto.encrypt, and is read back through Crypto.decrypt.
 */
package com.alvolor.switchinspect.lite;

import android.content.Context;
import android.content.SharedPreferences;

public class Session {
    private final SharedPreferences prefs;

    public Session(Context c) { prefs = c.getSharedPreferences("piste", Context.MODE_PRIVATE); }

    public String base() { return prefs.getString("base", "https://server.example"); }
    public void setBase(String v) { prefs.edit().putString("base", v).apply(); }
    public String token() { return prefs.getString("token", ""); }
    /**
     * A null token is stored as "", so token() returns "" rather than null after logout-style
     * calls.
     */
    public void setToken(String v) { prefs.edit().putString("token", v == null ? "" : v).apply(); }
    public String user() { return prefs.getString("user", ""); }
    public String role() { return prefs.getString("role", ""); }
    public void setUser(String name, String role) { prefs.edit().putString("user", name).putString("role", role).apply(); }
    public boolean remember() { return prefs.getBoolean("remember", true); }
    /**
     * Turning remember off also erases the stored username and password.
     */
    public void setRemember(boolean on) { prefs.edit().putBoolean("remember", on).apply(); if (!on) clearCreds(); }
    public String savedUser() { return prefs.getString("savedUser", ""); }
    public String savedPass() {
        String enc = prefs.getString("savedPass", "");
        if (enc.isEmpty()) return "";
        // Any decryption failure is treated as no saved password, so callers only ever see "" or
        // the decrypted text.
        try { return Crypto.decrypt(enc); } catch (Exception e) { return ""; }
    }
    public void saveCreds(String u, String p) {
        // If encryption throws, only the username is written and no new password value is stored.
        try { prefs.edit().putString("savedUser", u).putString("savedPass", Crypto.encrypt(p)).apply(); }
        catch (Exception e) { prefs.edit().putString("savedUser", u).apply(); }
    }
    public void clearCreds() { prefs.edit().remove("savedUser").remove("savedPass").apply(); }
    public String prefix() { return prefs.getString("prefix", "192.168.16."); }
    public void setPrefix(String v) { prefs.edit().putString("prefix", v).apply(); }
    public String range() { return prefs.getString("range", "192.168.16.[2-130]"); }
    public void setRange(String v) { prefs.edit().putString("range", v).apply(); }
    public String hsm() { return prefs.getString("hsm", "10.138.190.1"); }
    public void setHsm(String v) { prefs.edit().putString("hsm", v).apply(); }
    public String lastHost() { return prefs.getString("lastHost", ""); }
    public void setLastHost(String v) { prefs.edit().putString("lastHost", v).apply(); }
    /**
     * The default is "[]", an empty JSON array, so callers parsing this value get an empty list on
     * first use.
     */
    public String camCreds() { return prefs.getString("camCreds", "[]"); }
    public void setCamCreds(String json) { prefs.edit().putString("camCreds", json).apply(); }
    /**
     * Only the login identity is removed; the server base, settings and remembered credentials
     * stay.
     */
    public void clearLogin() { prefs.edit().remove("token").remove("user").remove("role").apply(); }
}
