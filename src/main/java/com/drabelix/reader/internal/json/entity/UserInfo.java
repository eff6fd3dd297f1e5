/*
 * Holds the signed-in account profile and keeps it as JSON under the key "user_info", using Gson
 * limited to @Expose fields. readFromLocal rebuilds an instance from the stored JSON and decrypts
 * the password with AESUtil. fromKtUserInfo starts from that stored copy and overlays the profile
 * fields from a server response. writeIntoLocal encrypts the password only while the JSON is
 * produced, then puts the plain value back. Setters return this so they can be chained, and
 * isLogin treats a non-empty uid as signed in.
 */
package com.drabelix.reader.internal.json.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanlemex.util.AESUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.json.response.KtUserInfoResponse;

public class UserInfo {

    @Expose
    private String uid;
    @Expose
    private String username;
    @Expose
    private String password;
    @Expose
    private String nickname;
    @Expose
    private String experience;
    @Expose
    private String contributions;
    @Expose
    private String booklistcount;
    @Expose
    private String attentioncount;
    @Expose
    private String fanscount;
    @Expose
    private String reviewcount;
    @Expose
    private String utype;
    @Expose
    private String image;
    @Expose
    private String personalizedsignature;

    /**
     * Starts from the stored copy rather than a new object, so the two fields the response does
     * not set, password and utype, keep their stored values. The response's bookscount goes into
     * booklistcount. The merged result is not saved here; call writeIntoLocal to persist it.
     */
    public static UserInfo fromKtUserInfo(Context context, KtUserInfoResponse ktResponse) {
        UserInfo userInfo = readFromLocal(context);
        userInfo
                .setUid(ktResponse.getUid())
                .setUsername(ktResponse.getUsername())
                .setNickname(ktResponse.getNickname())
                .setExperience(ktResponse.getExperience())
                .setContributions(ktResponse.getContributions())
                .setReviewcount(ktResponse.getReviewcount())
                .setImage(ktResponse.getImage())
                .setPersonalizedsignature(ktResponse.getPersonalizedsignature())
                .setAttentioncount(ktResponse.getAttentioncount())
                .setFanscount(ktResponse.getFanscount())
                .setBooklistcount(ktResponse.getBookscount())
        ;
        return userInfo;
    }

    public static UserInfo readFromLocal(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref_local", Context.MODE_PRIVATE);
        // With nothing stored, the "" default makes Gson.fromJson return null, and the branch
        // below then turns that into an empty instance.
        String json = prefs.getString("user_info", "");
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        UserInfo userInfo = gson.fromJson(json, UserInfo.class);
        if (userInfo == null) {
            userInfo = new UserInfo();
        } else {
            try {
                // Only a non-empty password is decrypted. If AESUtil.decrypt throws, the exception
                // is dropped and the field keeps the value exactly as it was read from storage.
                if (!TextUtils.isEmpty(userInfo.getPassword())) {
                    userInfo.setPassword(AESUtil.decrypt("ENCRYPTION_KEY_PLACEHOLDER", userInfo.getPassword()));
                }
            } catch (Exception e) {
            }
        }
        return userInfo;
    }

    /**
     * Nulls every field, including password and utype, in memory only. It returns this so a caller
     * can chain writeIntoLocal to store the signed-out state, after which isLogin is false.
     */
    public UserInfo clear() {
        setUid(null);
        setUsername(null);
        setPassword(null);
        setNickname(null);
        setExperience(null);
        setContributions(null);
        setReviewcount(null);
        setImage(null);
        setPersonalizedsignature(null);
        setAttentioncount(null);
        setFanscount(null);
        setBooklistcount(null);
        setUtype(null);
        return this;
    }

    /**
     * This getter, and the booklistcount and fanscount getters, return "0" for a null or empty
     * value, so a new or cleared instance shows zero. The reviewcount, contributions and
     * experience getters can return null.
     */
    public String getAttentioncount() {
        return TextUtils.isEmpty(attentioncount) ? "0" : attentioncount;
    }

    public String getBooklistcount() {
        return TextUtils.isEmpty(booklistcount) ? "0" : booklistcount;
    }

    public String getContributions() {
        return contributions;
    }

    public String getExperience() {
        return experience;
    }

    public String getFanscount() {
        return TextUtils.isEmpty(fanscount)? "0" : fanscount;
    }

    public String getImage() {
        return image;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPassword() {
        return password;
    }

    public String getPersonalizedsignature() {
        return personalizedsignature;
    }

    public String getReviewcount() {
        return reviewcount;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getUtype() {
        return utype;
    }

    /**
     * False after clear() and when nothing was stored, because uid is then null.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(getUid());
    }

    public UserInfo setAttentioncount(String attentioncount) {
        this.attentioncount = attentioncount;
        return this;
    }

    public UserInfo setBooklistcount(String booklistcount) {
        this.booklistcount = booklistcount;
        return this;
    }

    public UserInfo setContributions(String contributions) {
        this.contributions = contributions;
        return this;
    }

    public UserInfo setExperience(String experience) {
        this.experience = experience;
        return this;
    }

    public UserInfo setFanscount(String fanscount) {
        this.fanscount = fanscount;
        return this;
    }

    public UserInfo setImage(String image) {
        this.image = image;
        return this;
    }

    public UserInfo setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public UserInfo setPassword(String password) {
        this.password = password;
        return this;
    }

    public UserInfo setPersonalizedsignature(String personalizedsignature) {
        this.personalizedsignature = personalizedsignature;
        return this;
    }

    public UserInfo setReviewcount(String reviewcount) {
        this.reviewcount = reviewcount;
        return this;
    }

    public UserInfo setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public UserInfo setUsername(String username) {
        this.username = username;
        return this;
    }

    public UserInfo setUtype(String utype) {
        this.utype = utype;
        return this;
    }

    public void writeIntoLocal(Context context) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        // The plain password is kept aside because the field is overwritten with ciphertext just
        // for toJson. If AESUtil.encrypt throws, the unencrypted value is the one serialized.
        String passwordBak = password;
        try {
            if (!TextUtils.isEmpty(password)) {
                //加密密码
                setPassword(AESUtil.encrypt("ENCRYPTION_KEY_PLACEHOLDER", password));
            }
        } catch (Exception e) {
        }
        String json = gson.toJson(this);
        AppHelper.edit(context).putString("user_info", json).commit();
        // Restoring after the commit leaves the in-memory object holding plaintext, the same form
        // readFromLocal returns.
        setPassword(passwordBak);
    }
}
