// Stand-in for the host's API, which Bitbucket Server hands to the plug-in at run time: only the members the plug-in calls.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {

    /** Renders the named template from the plug-in's resources with the given context into writer. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
