// Stand-in for the host's API, which Bitbucket Server hands to the plug-in at run time: only the members the plug-in calls.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {

    /** The user who sent the request, or null when nobody is logged in. */
    UserProfile getRemoteUser(HttpServletRequest request);

    boolean isSystemAdmin(UserKey userKey);
}
