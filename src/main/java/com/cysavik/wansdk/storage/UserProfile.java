/*
 * Keeps the player's profile and a few settings in a private SharedPreferences file named
 * user_profile, with the User stored as JSON through Gson. One instance is created eagerly and
 * shared. init must run before any other call, since both the preferences and the single shared
 * editor are only set there. Setters stage changes on that editor and return this for chaining.
 * Nothing is written until save, and getters read only what has been saved.
 */
package com.cysavik.wansdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.cysavik.wansdk.user.User;

public class UserProfile {
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private static UserProfile ourInstance = new UserProfile();

    public static UserProfile getInstance() {
        return ourInstance;
    }

    private UserProfile() {
    }

    public void init(Context context) {
        sharedPreferences = context.getSharedPreferences("user_profile", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void save() {
        // commit writes synchronously on the calling thread and publishes every staged change,
        // including those made by other callers through the same shared editor.
        editor.commit();
    }

    public UserProfile setUser(User user) {
        Gson gson = new Gson();
        String userString = gson.toJson(user);
        editor.putString("user", userString);
        return this;
    }

    public User getUser() {
        // With no user saved the default is an empty string, for which Gson returns null rather
        // than a User.
        String userString = sharedPreferences.getString("user", "");
        Gson gson = new Gson();
        return gson.fromJson(userString, User.class);
    }

    public UserProfile removeUser() {
        editor.remove("user");
        return this;
    }

    public UserProfile setCustomerServiceTel(String tel) {
        editor.putString("customer_service_tel", tel);
        return this;
    }

    public String getCustomerServiceTel() {
        return sharedPreferences.getString("customer_service_tel", "");
    }

    public UserProfile setCustomerServiceQQ(String qq) {
        editor.putString("customer_service_qq", qq);
        return this;
    }

    public String getCustomerServiceQQ() {
        return sharedPreferences.getString("customer_service_qq", "");
    }

    public UserProfile setChannelId(String channelId) {
        editor.putString("channel_id", channelId);
        return this;
    }
    
    public String getChannel(){
        return sharedPreferences.getString("channel_id","");
    }

    public UserProfile setSubChannelId(String subChannelId) {
        editor.putString("sub_channel_id", subChannelId);
        return this;
    }
    
    public String getSubChannelId(){
        return sharedPreferences.getString("sub_channel_id","");
    }
}
