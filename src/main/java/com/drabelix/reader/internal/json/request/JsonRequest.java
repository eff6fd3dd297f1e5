/*
 * Base for API calls. The constructor fills the shared action, pid, mobiletype and token fields.
 * performRequest serializes the whole object's @Expose fields, posts them with
 * HttpHunter.postString to a fixed endpoint and parses the reply into the caller's class. With no
 * token, it first runs an InstalledInfoRequest to fetch one. A reply that carries a token and
 * reports success for its action is saved under "token".
 */
package com.drabelix.reader.internal.json.request;

import android.content.Context;
import android.text.TextUtils;

import com.lanlemex.http.HttpHunter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.drabelix.reader.internal.AppHelper;
import com.drabelix.reader.internal.json.response.JsonResponse;

public abstract class JsonRequest {

    @Expose
    private String action;
    @Expose
    private String pid;
    @Expose
    private String mobiletype;
    @Expose
    private String token;
    protected Context context;

    public JsonRequest(Context context) {
        this.context = context;
        // getAction runs from this constructor, so a subclass override executes before that
        // subclass's own field initializers. Its result must not depend on subclass fields.
        action = getAction();
        pid = "2.0";
        mobiletype = "android";
        token = AppHelper.getToken(context);
    }

    public abstract String getAction();

    /**
     * The action check stops an installedinfo request from starting another one. Afterwards the
     * token is read again, relying on the nested performRequest having stored it.
     */
    private void requestToken() {
        if (!"installedinfo".equals(getAction())) {
            new InstalledInfoRequest(context).performRequest(JsonResponse.class);
            this.token = AppHelper.getToken(context);
        }
    }

    public abstract void onPreExecute();

    public <T> T performRequest(Class<T> clazz) {
        if (TextUtils.isEmpty(token)) requestToken();
        // Runs after the token is settled and before toJson, so any fields the hook sets are part
        // of the body that is sent.
        onPreExecute();
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String jsonRequest = gson.toJson(this);
        String jsonResult = HttpHunter.postString("https://api.reader.example/app.php", jsonRequest);
        // A null result from postString is returned to the caller as null, without parsing.
        if (jsonResult == null) return null;
        T responseObj = gson.fromJson(jsonResult, clazz);
        if (responseObj != null && responseObj instanceof JsonResponse) {
            JsonResponse response = (JsonResponse) responseObj;
            // The success code depends on the action: "1" for the four actions listed below and
            // "0" for all others. For example, loginkuaiting with ret "1" saves its token, while
            // any other action with ret "1" does not.
            String okCode = "1";
            if ("regkuaiting".equals(this.getAction())
                    || "loginkuaiting".equals(this.getAction())
                    || "modifyuserinfo".equals(this.getAction())
                    || "unionregkuaiting".equals(this.getAction())) {
                okCode = "1";
            } else {
                okCode = "0";
            }
            if (okCode.equals(response.getRet())) {
                if (!TextUtils.isEmpty(response.getToken())) {
                    //成功获取token
                    AppHelper.edit(context).putString("token", response.getToken()).commit();
                }
            }
        }
        return responseObj;
    }
}
