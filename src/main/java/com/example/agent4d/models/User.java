/*
 * Holds one user as plain fields filled once by the constructor and read back through getters.
 * Lowercase snake_case field names match the JSON keys directly, while the three nested objects
 * take capitalized keys through @SerializedName. There are no setters, so callers change a user
 * only by building a new one.
 */
package com.example.agent4d.models;

import com.google.gson.annotations.SerializedName;

/**
 * The logged-in user, as the login reply sends it and SharedPrefManager stores it.
 */
public class User {
    private int id;
    private int group_id;
    private String username;
    private String first_name;
    private String last_name;
    private int gender_id;
    private String email;
    private String photo;
    private String token;
    private String full_name;
    /**
     * These three fields are read from the keys "UserProfile", "Group" and "Account" rather than
     * from their field names.
     */
    @SerializedName("UserProfile")
    private UserProfile userProfile;
    @SerializedName("Group")
    private Group group;
    @SerializedName("Account")
    private Account account;

    /**
     * Takes all thirteen values in field order.
     */
    public User(int id, int group_id, String username, String first_name, String last_name, int gender_id, String email, String photo, String token, String full_name, UserProfile userProfile, Group group, Account account) {
        this.id = id;
        this.group_id = group_id;
        this.username = username;
        this.first_name = first_name;
        this.last_name = last_name;
        this.gender_id = gender_id;
        this.email = email;
        this.photo = photo;
        this.token = token;
        this.full_name = full_name;
        this.userProfile = userProfile;
        this.group = group;
        this.account = account;
    }

    /**
     * Getter names keep the underscores of the fields, so Kotlin reads them as user.group_id,
     * user.account and so on.
     */
    public int getId() { return id; }
    public int getGroup_id() { return group_id; }
    public String getUsername() { return username; }
    public String getFirst_name() { return first_name; }
    public String getLast_name() { return last_name; }
    public int getGender_id() { return gender_id; }
    public String getEmail() { return email; }
    public String getPhoto() { return photo; }
    /**
     * The tests read this token to authorize each Api call.
     */
    public String getToken() { return token; }
    public String getFull_name() { return full_name; }
    public UserProfile getUserProfile() { return userProfile; }
    public Group getGroup() { return group; }
    public Account getAccount() { return account; }
}
