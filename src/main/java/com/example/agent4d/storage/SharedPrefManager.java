/*
 * Keeps the logged-in user's data in one private SharedPreferences file. saveUser flattens it into
 * separate keys, and getUser rebuilds a User with nested UserProfile, Group and Account objects
 * from them. Login state depends only on whether an id key exists, so isLoggedIn becomes true
 * after saveUser and false after clear. clear wipes every key except username and My_Lang. One
 * instance is shared process-wide and keeps the Context it was first given.
 */
package com.example.agent4d.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.agent4d.models.Account;
import com.example.agent4d.models.Group;
import com.example.agent4d.models.User;
import com.example.agent4d.models.UserProfile;

public class SharedPrefManager {
    private static final String SHARED_PREF_NAME = "my_shared_preff";
    /**
     * Created lazily on the first getInstance call and never replaced afterwards.
     */
    private static SharedPrefManager mInstance;
    /**
     * Context from the first getInstance caller; every method opens the preferences file through
     * it.
     */
    private Context mCtx;

    private SharedPrefManager(Context mCtx) {
        this.mCtx = mCtx;
    }

    /**
     * Synchronized so that two threads racing on the first call cannot build two instances. Later
     * calls ignore their argument and return the first instance.
     */
    public static synchronized SharedPrefManager getInstance(Context mCtx) {
        if (mInstance == null) {
            mInstance = new SharedPrefManager(mCtx);
        }
        return mInstance;
    }

    /**
     * The user's UserProfile, Group and Account must not be null. Each is dereferenced without a
     * check, and a NullPointerException thrown before apply leaves nothing saved.
     */
    public void saveUser(User user, String token) {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // isLoggedIn tests this key against -1. Saving a user with id 42 makes it true, while a
        // user whose id is -1 would still read as logged out.
        editor.putInt("id", user.getId());
        editor.putString("email", user.getEmail());
        // The Group's id, written below under the same key, overwrites this value, because the
        // later put wins within one editor. getUser then uses that single value for both
        // User.group_id and Group.id.
        editor.putInt("group_id", user.getGroup_id());
        editor.putString("username", user.getUsername());
        editor.putString("first_name", user.getFirst_name());
        editor.putString("last_name", user.getLast_name());
        editor.putInt("gender_id", user.getGender_id());
        editor.putString("email", user.getEmail());
        editor.putString("photo", user.getPhoto());
        editor.putString("token", token);
        editor.putString("full_name", user.getFull_name());
        // user profile
        editor.putInt("user_profile_id", user.getUserProfile().getId());
        editor.putInt("user_profile_user_id", user.getUserProfile().getUser_id());
        editor.putString("user_profile_address", user.getUserProfile().getAddress());
        editor.putString("user_profile_birthday", user.getUserProfile().getBirthday());
        editor.putString("user_profile_no_hp", user.getUserProfile().getNo_hp());
        editor.putString("user_profile_no_hp_2", user.getUserProfile().getNo_hp_2());
        editor.putString("user_profile_no_hp_is_whatsapp", user.getUserProfile().getNo_hp_is_whatsapp());
        editor.putString("user_profile_no_hp_2_is_whatsapp", user.getUserProfile().getNo_hp_2_is_whatsapp());
        // group
        editor.putInt("group_id", user.getGroup().getId());
        editor.putString("group_slug", user.getGroup().getSlug());
        editor.putString("group_name", user.getGroup().getName());
        // account
        editor.putInt("account_id", user.getAccount().getId());
        editor.putInt("account_parent_id", user.getAccount().getParent_id());
        editor.putInt("account_user_id", user.getAccount().getUser_id());
        editor.putInt("account_package_id", user.getAccount().getPackage_id());
        // Credit limit and balance are stored as floats, so they come back at float precision. For
        // example, a balance of 1234567.89 reads back as 1234567.875.
        editor.putFloat("account_credit_limit", user.getAccount().getCredit_limit());
        editor.putFloat("account_balance", user.getAccount().getBalance());
        editor.putInt("account_game_format_id", user.getAccount().getGame_format_id());

        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // following getUser in the same process already sees the new values.
        editor.apply();
    }

    public boolean isLoggedIn() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // With -1 as the default, a missing id key reads as logged out, which is the state clear
        // leaves behind.
        return sharedPreferences.getInt("id", -1) != -1;
    }

    /**
     * Missing keys fall back to 0 or an empty string, so this never returns null. After clear it
     * gives a User whose fields are empty apart from username.
     */
    public User getUser() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return new User(
                sharedPreferences.getInt("id", 0),
                sharedPreferences.getInt("group_id", 0),
                sharedPreferences.getString("username", ""),
                sharedPreferences.getString("first_name", ""),
                sharedPreferences.getString("last_name", ""),
                sharedPreferences.getInt("gender_id", 0),
                sharedPreferences.getString("email", ""),
                sharedPreferences.getString("photo", ""),
                sharedPreferences.getString("token", ""),
                sharedPreferences.getString("full_name", ""),
                new UserProfile(
                        sharedPreferences.getInt("user_profile_id", 0),
                        sharedPreferences.getInt("user_profile_user_id", 0),
                        sharedPreferences.getString("user_profile_address", ""),
                        sharedPreferences.getString("user_profile_birthday", ""),
                        sharedPreferences.getString("user_profile_no_hp", ""),
                        sharedPreferences.getString("user_profile_no_hp_2", ""),
                        sharedPreferences.getString("user_profile_no_hp_is_whatsapp", ""),
                        sharedPreferences.getString("user_profile_no_hp_2_is_whatsapp", "")
                ),
                new Group(
                        sharedPreferences.getInt("group_id", 0),
                        sharedPreferences.getString("group_slug", ""),
                        sharedPreferences.getString("group_name", "")
                ),
                new Account(
                    sharedPreferences.getInt("account_id", 0),
                    sharedPreferences.getInt("account_parent_id", 0),
                    sharedPreferences.getInt("account_user_id", 0),
                    sharedPreferences.getInt("account_package_id", 0),
                    sharedPreferences.getFloat("account_credit_limit", 0),
                    sharedPreferences.getFloat("account_balance", 0),
                    sharedPreferences.getInt("account_game_format_id", 0)
                )
        );
    }

    /**
     * Reads username and My_Lang before clearing, then puts them back in the same edit. The
     * editor's clear is applied before its puts, so both values survive. If either key was absent,
     * it is now stored as an empty string.
     */
    public void clear() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String username = sharedPreferences.getString("username", "");
        String myLang = sharedPreferences.getString("My_Lang", "");

        editor.clear();
        editor.putString("username", username);
        editor.putString("My_Lang", myLang);
        editor.apply();
    }
}
