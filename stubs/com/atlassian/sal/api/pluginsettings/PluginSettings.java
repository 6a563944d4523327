// Stand-in for the host's API, which Bitbucket Server hands to the plug-in at run time: only the members the plug-in calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {

    Object get(String key);

    /** Stores the value and returns the one it replaces, or null. */
    Object put(String key, Object value);
}
