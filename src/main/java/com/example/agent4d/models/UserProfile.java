/*
 * Holds one profile as plain fields set once by the constructor and read through getters, with
 * field names matching the JSON keys.
 */
package com.example.agent4d.models;

/**
 * The user's profile, the UserProfile object of the login reply.
 */
public class UserProfile {
    private int id;
    private int user_id;
    private String address;
    private String birthday;
    private String no_hp;
    private String no_hp_2;
    /**
     * The two _is_whatsapp values are kept as Strings, exactly as received, not converted to
     * booleans.
     */
    private String no_hp_is_whatsapp;
    private String no_hp_2_is_whatsapp;

    /**
     * Takes all eight values in field order.
     */
    public UserProfile(int id, int user_id, String address, String birthday, String no_hp, String no_hp_2, String no_hp_is_whatsapp, String no_hp_2_is_whatsapp) {
        this.id = id;
        this.user_id = user_id;
        this.address = address;
        this.birthday = birthday;
        this.no_hp = no_hp;
        this.no_hp_2 = no_hp_2;
        this.no_hp_is_whatsapp = no_hp_is_whatsapp;
        this.no_hp_2_is_whatsapp = no_hp_2_is_whatsapp;
    }

    /**
     * Getter names keep the underscores, so Kotlin reads them as user_id, no_hp_2 and so on.
     */
    public int getId() { return id; }
    public int getUser_id() { return user_id; }
    public String getAddress() { return address; }
    public String getBirthday() { return birthday; }
    public String getNo_hp() { return no_hp; }
    public String getNo_hp_2() { return no_hp_2; }
    public String getNo_hp_is_whatsapp() { return no_hp_is_whatsapp; }
    public String getNo_hp_2_is_whatsapp() { return no_hp_2_is_whatsapp; }
}
