/*
 * Request body for profile changes: image, nickname, personalizedsignature, utype, and old and new
 * password, plus uid. The constructor only passes the Context to SimpleRequest. Fields left unset
 * are null and omitted from the JSON, so a caller sets only what it means to send.
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;

import com.google.gson.annotations.Expose;

public class ModifyUserInfoRequest extends SimpleRequest {

    @Expose
    private String image;
    /**
     * Both password fields are serialized exactly as set, since nothing in this class transforms
     * them.
     */
    @Expose
    private String newpassword;
    @Expose
    private String nickname;
    @Expose
    private String oldpassword;
    @Expose
    private String personalizedsignature;
    @Expose
    private String uid;
    @Expose
    private String utype;

    public ModifyUserInfoRequest(Context context) {
        super(context);
    }

    public String getImage() {
        return image;
    }

    public String getNewpassword() {
        return newpassword;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOldpassword() {
        return oldpassword;
    }

    public String getPersonalizedsignature() {
        return personalizedsignature;
    }

    public String getUid() {
        return uid;
    }

    public String getUtype() {
        return utype;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setNewpassword(String newpassword) {
        this.newpassword = newpassword;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOldpassword(String oldpassword) {
        this.oldpassword = oldpassword;
    }

    public void setPersonalizedsignature(String personalizedsignature) {
        this.personalizedsignature = personalizedsignature;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUtype(String utype) {
        this.utype = utype;
    }

}
