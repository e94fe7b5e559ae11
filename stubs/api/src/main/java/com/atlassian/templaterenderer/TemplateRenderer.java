// Stand-in for the host's template renderer (com.atlassian.templaterenderer.TemplateRenderer): only
// the members this plug-in calls.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {

    // Renders the template found at templateName on the plug-in's class path with the given
    // context into writer.
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
