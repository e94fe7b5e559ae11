// Part of the wiki-server stand-in: reads the plug-in's descriptor (atlassian-plugin.xml) as the
// host's plug-in framework does.
package stubhost;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The parts of the plug-in's descriptor (atlassian-plugin.xml, read from the plug-in's class path)
 * that the host acts on: plugin-info, servlets, servlet filters, REST modules, ActiveObjects
 * entities, i18n bundles, web-items, web-item/web-resource conditions and template context items.
 */
final class PluginDescriptor {

    static final String RESOURCE = "atlassian-plugin.xml";

    /** Filter locations in the order the host runs them. */
    static final List<String> LOCATIONS = List.of("after-encoding", "before-login", "before-decoration", "before-dispatch");

    /** A servlet or servlet filter; location, weight and dispatchers are those of a filter. */
    record WebModule(String key, String className, List<String> urlPatterns, Map<String, String> initParams,
                     String location, int weight, List<String> dispatchers) {
    }

    /** A REST module: served at /rest + path + / + version. */
    record RestModule(String key, String path, String version) {
    }

    /** A condition of a web-item or web-resource, with its params. */
    record ConditionRef(String moduleKey, String className, Map<String, String> params) {
    }

    /** A web-item: a link (path in the application) shown in a section of the host's pages. */
    record WebItem(String key, String section, String link, String linkId) {
    }

    /** A template context item: an object given to templates under contextKey. */
    record ContextItem(String key, String className, String contextKey) {
    }

    final String key;
    final String version;
    final Map<String, String> params = new LinkedHashMap<>();
    final List<WebModule> servlets = new ArrayList<>();
    final List<WebModule> filters = new ArrayList<>();
    final List<RestModule> restModules = new ArrayList<>();
    final List<String> aoEntities = new ArrayList<>();
    final List<String> i18nBundles = new ArrayList<>();
    final List<ConditionRef> conditions = new ArrayList<>();
    final List<WebItem> webItems = new ArrayList<>();
    final List<ContextItem> contextItems = new ArrayList<>();

    private PluginDescriptor(Element root) {
        key = root.getAttribute("key");
        Element info = first(root, "plugin-info");
        version = info == null ? "" : text(first(info, "version"));
        if (info != null) {
            params.putAll(params(info));
        }
        for (Element e : children(root)) {
            String k = e.getAttribute("key");
            switch (e.getTagName()) {
                case "servlet" -> servlets.add(webModule(e, null, 0));
                case "servlet-filter" -> filters.add(webModule(e, e.getAttribute("location"),
                        e.getAttribute("weight").isEmpty() ? 100 : Integer.parseInt(e.getAttribute("weight"))));
                case "rest" -> restModules.add(new RestModule(k, e.getAttribute("path"), e.getAttribute("version")));
                case "ao" -> children(e, "entity").forEach(entity -> aoEntities.add(text(entity)));
                case "resource" -> {
                    if ("i18n".equals(e.getAttribute("type"))) {
                        i18nBundles.add(e.getAttribute("location"));
                    }
                }
                case "web-item", "web-resource" -> {
                    Element link = first(e, "link");
                    if (link != null) {
                        webItems.add(new WebItem(k, e.getAttribute("section"), text(link), link.getAttribute("linkId")));
                    }
                    NodeList list = e.getElementsByTagName("condition");
                    for (int i = 0; i < list.getLength(); i++) {
                        Element c = (Element) list.item(i);
                        conditions.add(new ConditionRef(k, c.getAttribute("class"), params(c)));
                    }
                }
                case "template-context-item" -> contextItems.add(new ContextItem(k, e.getAttribute("class"), e.getAttribute("context-key")));
                default -> {
                }
            }
        }
        // by location, then by weight (lower first); unknown locations run last
        filters.sort(Comparator.comparingInt((WebModule f) -> LOCATIONS.contains(f.location()) ? LOCATIONS.indexOf(f.location()) : LOCATIONS.size())
                .thenComparingInt(WebModule::weight));
    }

    /** Reads the descriptor from the plug-in's class path. */
    static PluginDescriptor read(ClassLoader pluginClassLoader) throws Exception {
        URL url = pluginClassLoader.getResource(RESOURCE);
        if (url == null) {
            throw new IllegalStateException(RESOURCE + " is not on the plug-in's class path");
        }
        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return new PluginDescriptor(factory.newDocumentBuilder().parse(in).getDocumentElement());
        }
    }

    private static WebModule webModule(Element e, String location, int weight) {
        List<String> patterns = children(e, "url-pattern").stream().map(PluginDescriptor::text).toList();
        Map<String, String> init = new LinkedHashMap<>();
        for (Element p : children(e, "init-param")) {
            init.put(text(first(p, "param-name")), text(first(p, "param-value")));
        }
        List<String> dispatchers = children(e, "dispatcher").stream().map(PluginDescriptor::text).toList();
        return new WebModule(e.getAttribute("key"), e.getAttribute("class"), patterns, init, location, weight, dispatchers);
    }

    /** The <param name="..."> children: value attribute or text. */
    private static Map<String, String> params(Element e) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Element p : children(e, "param")) {
            map.put(p.getAttribute("name"), p.hasAttribute("value") ? p.getAttribute("value") : text(p));
        }
        return map;
    }

    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) {
                list.add(child);
            }
        }
        return list;
    }

    private static List<Element> children(Element e, String tag) {
        return children(e).stream().filter(c -> c.getTagName().equals(tag)).toList();
    }

    private static Element first(Element e, String tag) {
        return children(e, tag).stream().findFirst().orElse(null);
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }
}
