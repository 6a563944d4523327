// Stand-in for the host's API, which Bitbucket Server hands to the plug-in at run time: only the members the plug-in calls.
package com.atlassian.sal.api.user;

public final class UserKey {

    private final String value;

    public UserKey(final String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }
}
