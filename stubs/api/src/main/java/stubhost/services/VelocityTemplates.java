// Part of the wiki-server stand-in: stands in for the host's template renderer
// (com.atlassian.templaterenderer.TemplateRenderer) with Velocity 2 over the plug-in's class path.
package stubhost.services;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;
import org.apache.velocity.util.ExtProperties;
import org.apache.velocity.util.introspection.Info;
import org.apache.velocity.util.introspection.UberspectImpl;
import org.apache.velocity.util.introspection.VelMethod;
import org.apache.velocity.util.introspection.VelPropertyGet;

/**
 * Renders a template of the plug-in's class path, found under its name or under "templates/" +
 * name (also for #parse), with the model as Velocity context. The host's global context item
 * "i18n" (the I18nResolver) is added unless the model has that key. Every value a template inserts
 * is HTML-escaped, except a value returned by a method annotated @HtmlSafe, which goes in as it is.
 */
final class VelocityTemplates implements TemplateRenderer {

    /** The values returned by @HtmlSafe methods in the template being rendered on this thread. */
    private static final ThreadLocal<Set<Object>> HTML_SAFE = new ThreadLocal<>();

    private final VelocityEngine engine = new VelocityEngine();
    private final I18nResolver i18n;

    VelocityTemplates(ClassLoader pluginClassLoader, I18nResolver i18n) {
        this.i18n = i18n;
        engine.setProperty("resource.loaders", "plugin");
        engine.setProperty("resource.loader.plugin.instance", new PluginLoader(pluginClassLoader));
        engine.setProperty(RuntimeConstants.UBERSPECT_CLASSNAME, HtmlSafeUberspect.class.getName());
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        Map<String, Object> model = new HashMap<>(context);
        model.putIfAbsent("i18n", i18n);
        VelocityContext velocityContext = new VelocityContext(model);
        EventCartridge cartridge = new EventCartridge();
        cartridge.addReferenceInsertionEventHandler((inserting, reference, value) ->
                value == null || HTML_SAFE.get().contains(value) ? value : escape(value.toString()));
        cartridge.attachToContext(velocityContext);
        Set<Object> outer = HTML_SAFE.get();
        HTML_SAFE.set(Collections.newSetFromMap(new IdentityHashMap<>()));
        try {
            // A template that cannot be found or parsed surfaces as one of Velocity's unchecked
            // exceptions, whereas the Atlassian TemplateRenderer's render declares
            // RenderingException and IOException for rendering failures.
            engine.getTemplate(templateName, "UTF-8").merge(velocityContext, writer);
        } finally {
            HTML_SAFE.set(outer);
        }
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> escaped.append("&amp;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '"' -> escaped.append("&quot;");
                case '\'' -> escaped.append("&#39;");
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private static Object htmlSafe(Object value) {
        if (value != null) {
            HTML_SAFE.get().add(value);
        }
        return value;
    }

    /** Velocity's introspection, recording what the methods annotated @HtmlSafe return. */
    public static final class HtmlSafeUberspect extends UberspectImpl {
        @Override
        public VelMethod getMethod(Object obj, String methodName, Object[] args, Info info) {
            VelMethod method = super.getMethod(obj, methodName, args, info);
            if (method == null || !method.getMethod().isAnnotationPresent(HtmlSafe.class)) {
                return method;
            }
            return new VelMethod() {
                @Override
                public Object invoke(Object o, Object[] params) throws IllegalAccessException, InvocationTargetException {
                    return htmlSafe(method.invoke(o, params));
                }

                @Override
                public boolean isCacheable() {
                    return method.isCacheable();
                }

                @Override
                public String getMethodName() {
                    return method.getMethodName();
                }

                @Override
                public Method getMethod() {
                    return method.getMethod();
                }

                @Override
                public Class<?> getReturnType() {
                    return method.getReturnType();
                }
            };
        }

        @Override
        public VelPropertyGet getPropertyGet(Object obj, String identifier, Info info) {
            VelPropertyGet getter = super.getPropertyGet(obj, identifier, info);
            try {
                if (getter == null || !obj.getClass().getMethod(getter.getMethodName()).isAnnotationPresent(HtmlSafe.class)) {
                    return getter;
                }
            } catch (NoSuchMethodException e) {
                return getter; // a map's get(key)
            }
            return new VelPropertyGet() {
                @Override
                public Object invoke(Object o) throws Exception {
                    return htmlSafe(getter.invoke(o));
                }

                @Override
                public boolean isCacheable() {
                    return getter.isCacheable();
                }

                @Override
                public String getMethodName() {
                    return getter.getMethodName();
                }
            };
        }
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
