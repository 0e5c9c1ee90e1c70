package com.belrito.android.xsilibrary.model;

import com.belrito.android.xsilibrary.crypto.CryptoHelper;

import java.io.UnsupportedEncodingException;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An access token plus its exp claim. An expiration of -1 marks a token whose expiry could not be
 * read.
 */
public final class JwtToken {

    /**
     * The access token expiration time.
     */
    private long expiration;

    /**
     * The access token.
     */
    private String token;

    /**
     * Constructor
     */
    public JwtToken() {
        expiration = -1;
        token = "";
    }

    /**
     * Constructor
     *
     * @param token access token.
     */
    public JwtToken(final String token) {
        this.token = token;
        try {
            // Extracting the expiration field from the token
            final String[] aux = token.split("\\.");
            // Decoded with the URL_SAFE Base64 alphabet, the one JWT segments use.
            final String decodedPayload = new String(CryptoHelper.decodeBase64(aux[1]), "UTF-8");
            final JSONObject data = new JSONObject(decodedPayload);
            expiration = data.getLong("exp");
        } catch (JSONException | PatternSyntaxException | UnsupportedEncodingException | NullPointerException | IndexOutOfBoundsException e) {
            // On any of these failures, including a null token, the token string is still kept but
            // isValid returns false.
            expiration = -1;
        }
    }

    /**
     * Get token expiration time
     *
     * @return token expiration time
     */
    public long getExpiration() {
        return expiration;
    }

    /**
     * Get access token
     *
     * @return access token
     */
    public String getToken() {
        return token;
    }

    /**
     * Get the validity of the token
     *
     * @return token validity status
     */
    public boolean isValid() {
        // Only checks that an exp was parsed, not that it lies in the future. An exp of 0 counts
        // as valid, while a parsed exp of -5 counts as invalid.
        return expiration > -1;
    }
}
