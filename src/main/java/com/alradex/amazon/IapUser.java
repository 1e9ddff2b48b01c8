/*
 * Immutable user id and marketplace pair; IapManager compares only the user id to detect a user
 * change.
 */
package com.alradex.amazon;

class IapUser {

    private final String userId;
    private final String marketplace;

    String getUserId() {
        return userId;
    }

    @SuppressWarnings("unused")
    String getMarketplace() {
        return marketplace;
    }

    IapUser(final String userId, final String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }
}
