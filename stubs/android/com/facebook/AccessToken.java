package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook Android SDK 3.x (com.facebook.AccessToken): a token string with its
 * expiry and granted permissions. Tokens the stand-in makes itself are "local-" plus a random id.
 */
public final class AccessToken {
    private static final long DEFAULT_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private final String token;
    private final Date expires;
    private final List<String> permissions;

    private AccessToken(String token, Date expires, List<String> permissions) {
        this.token = token;
        this.expires = expires != null ? expires : new Date(System.currentTimeMillis() + DEFAULT_LIFETIME_MILLIS);
        this.permissions = permissions != null ? new ArrayList<String>(permissions) : new ArrayList<String>();
    }

    /**
     * Ignores lastRefreshTime and accessTokenSource, unlike the SDK, whose token keeps its source
     * and last refresh time.
     */
    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
            Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
        return new AccessToken(accessToken, expirationTime, permissions);
    }

    static AccessToken createLocal(List<String> permissions) {
        return new AccessToken("local-" + UUID.randomUUID(), null, permissions);
    }

    AccessToken withPermissions(List<String> morePermissions) {
        List<String> all = new ArrayList<String>(permissions);
        for (String permission : morePermissions) {
            if (!all.contains(permission)) {
                all.add(permission);
            }
        }
        return new AccessToken(token, expires, all);
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }
}
