// Part of the wiki-server stand-in: stands in for the host's SAL I18nResolver
// (com.atlassian.sal.api.message.I18nResolver) over the plug-in's i18n bundles.
package stubhost.services;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Looks a key up in the plug-in's bundles in the order they were added, and formats the text with
 * MessageFormat (so a quote is written '' in the properties); a missing key answers the key.
 */
final class I18n implements I18nResolver {

    private final ClassLoader pluginClassLoader;
    private final List<ResourceBundle> bundles = new CopyOnWriteArrayList<>();

    I18n(ClassLoader pluginClassLoader) {
        this.pluginClassLoader = pluginClassLoader;
    }

    /** Adds the bundle of the base name (e.g. "i18n/easysso" for i18n/easysso.properties). */
    void addBundle(String baseName) {
        bundles.add(ResourceBundle.getBundle(baseName, Locale.ROOT, pluginClassLoader,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)));
    }

    @Override
    public String getText(String key) {
        return getText(key, new Serializable[0]);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        for (ResourceBundle bundle : bundles) {
            if (bundle.containsKey(key)) {
                String pattern = bundle.getString(key);
                try {
                    return MessageFormat.format(pattern, (Object[]) (arguments == null ? new Serializable[0] : arguments));
                } catch (IllegalArgumentException e) {
                    return pattern;
                }
            }
        }
        return key;
    }
}
