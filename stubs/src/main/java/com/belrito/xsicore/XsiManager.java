/*
 * Stand-in for the XSI core library's manager (outside code no registry serves): registers and
 * deletes this device's push-notification tokens on the XSI server over HTTP.
 */
package com.belrito.xsicore;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Push-notification registrations of one XSI user; registrations live under
 * /v2.0/user/&lt;user&gt;/profile/device/token, keyed by the registration id.
 */
public class XsiManager extends Manager {

    private static final String TOKEN_PATH = "/v2.0/user/%s/profile/device/token";

    private static final Map<String, String> HEADERS = new HashMap<String, String>();

    static {
        HEADERS.put("content-type", "application/json; charset=utf-8");
        HEADERS.put("accept", "application/json");
    }

    private final String userId;

    /** A token with the events it is registered for (NEW_CALL, CALL_UPD, RNG_SPLSH, MWI). */
    public static class PushNotificationToken {
        public String m_name;
        public List<String> m_notificationEvents;
    }

    /** The XSI actions URL (e.g. http://127.0.0.1:8090/xsi-actions) and the user's credentials. */
    public XsiManager(String xsiActionsUrl, String userName, String password) throws Exception {
        super(settings(xsiActionsUrl, userName, password));
        if (userName == null || userName.isEmpty()) {
            throw new IllegalArgumentException("No XSI user");
        }
        this.userId = userName;
    }

    private static Settings settings(String xsiActionsUrl, String userName, String password) {
        Settings settings = new Settings();
        settings.setDomain(xsiActionsUrl);
        settings.setUserName(userName);
        settings.setPassword(password);
        return settings;
    }

    /** Creates (or replaces) the registration deviceKey; the callback gets code 0 on success. */
    public void newPushNotificationRegistration(String appId, String appVersion, String deviceKey, String platform,
                                                String osVersion, PushNotificationToken[] tokens,
                                                IResultCallback callback) throws Exception {
        JSONObject body = new JSONObject();
        body.put("registrationId", deviceKey);
        body.put("applicationId", appId);
        body.put("applicationVersion", appVersion);
        body.put("deviceOsType", platform);
        body.put("deviceVersion", osVersion);
        JSONArray tokenArray = new JSONArray();
        if (tokens != null) {
            for (PushNotificationToken token : tokens) {
                JSONObject entry = new JSONObject();
                entry.put("token", token.m_name);
                entry.put("eventTypes", new JSONArray(token.m_notificationEvents));
                tokenArray.put(entry);
            }
        }
        body.put("tokens", tokenArray);
        Map<String, String> query = new HashMap<String, String>();
        query.put("registrationId", deviceKey);
        if (!sendRequest(path(), HEADERS, body.toString(), query, 4, callback)) {
            throw new IllegalStateException("XsiManager released");
        }
    }

    /** Deletes the registration (only the given token of it, when token is not null). */
    public void deletePushNotificationRegistration(String registrationId, String token, IResultCallback callback)
            throws Exception {
        Map<String, String> query = new HashMap<String, String>();
        query.put("registrationId", registrationId);
        if (token != null) {
            query.put("token", token);
        }
        if (!sendRequest(path(), HEADERS, null, query, 5, callback)) {
            throw new IllegalStateException("XsiManager released");
        }
    }

    private String path() throws Exception {
        return String.format(TOKEN_PATH, URLEncoder.encode(userId, "UTF-8"));
    }
}
