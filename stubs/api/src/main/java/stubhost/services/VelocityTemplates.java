// Part of the wiki-server stand-in: stands in for the host's template renderer
// (com.atlassian.templaterenderer.TemplateRenderer) with Velocity 2 over the plug-in's class path.
package stubhost.services;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;

/**
 * Renders a template of the plug-in's class path, found under its name or under "templates/" +
 * name (also for #parse), with the model as Velocity context. The host's global context item
 * "i18n" (the I18nResolver) is added unless the model has that key.
 */
final class VelocityTemplates implements TemplateRenderer {

    private final VelocityEngine engine = new VelocityEngine();
    private final I18nResolver i18n;

    VelocityTemplates(ClassLoader pluginClassLoader, I18nResolver i18n) {
        this.i18n = i18n;
        engine.setProperty("resource.loaders", "plugin");
        engine.setProperty("resource.loader.plugin.instance", new PluginLoader(pluginClassLoader));
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        Map<String, Object> model = new HashMap<>(context);
        model.putIfAbsent("i18n", i18n);
        engine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(model), writer);
    }

    /** Reads templates from the plug-in's class loader, without caching. */
    private static final class PluginLoader extends ResourceLoader {
        private final ClassLoader classLoader;

        PluginLoader(ClassLoader classLoader) {
            this.classLoader = classLoader;
        }

        @Override
        public void init(ExtProperties configuration) {
        }

        @Override
        public Reader getResourceReader(String source, String encoding) {
            String name = source.startsWith("/") ? source.substring(1) : source;
            InputStream in = classLoader.getResourceAsStream(name);
            if (in == null) {
                in = classLoader.getResourceAsStream("templates/" + name);
            }
            if (in == null) {
                throw new ResourceNotFoundException("Template not found on the plug-in's class path: " + source);
            }
            try {
                return buildReader(in, encoding);
            } catch (IOException e) {
                throw new ResourceNotFoundException("Cannot read template " + source, e);
            }
        }

        @Override
        public boolean isSourceModified(Resource resource) {
            return true;
        }

        @Override
        public long getLastModified(Resource resource) {
            return 0;
        }
    }
}
