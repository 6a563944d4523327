// Stand-in for the host's API, which Bitbucket Server hands to the plug-in at run time: only the members the plug-in calls.
package com.atlassian.sal.api.auth;

import java.net.URI;

public interface LoginUriProvider {

    /** The login page, which sends the user on to returnUri afterwards. */
    URI getLoginUri(URI returnUri);
}
