// Stand-in for the host's API, which Bitbucket Server hands to the plug-in at run time: only the members the plug-in calls.
package com.atlassian.sal.api.user;

public interface UserProfile {

    UserKey getUserKey();
}
