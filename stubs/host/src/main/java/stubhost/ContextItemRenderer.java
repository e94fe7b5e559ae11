// Part of the wiki-server stand-in: the host's template renderer as the plug-in gets it, with the
// descriptor's template context items added.
package stubhost;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The TemplateRenderer the plug-in gets: adds the descriptor's template context items to every
 * model (as the host's renderer does for a plug-in's templates), then renders with the host's
 * renderer. The items are made on first use, once the plug-in's beans they need exist.
 */
final class ContextItemRenderer implements TemplateRenderer {

    private final TemplateRenderer renderer;
    private final Supplier<Map<String, Object>> items;
    private volatile Map<String, Object> made;

    ContextItemRenderer(TemplateRenderer renderer, Supplier<Map<String, Object>> items) {
        this.renderer = renderer;
        this.items = items;
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        if (made == null) {
            made = items.get();
        }
        Map<String, Object> model = new HashMap<>(made);
        model.putAll(context);
        renderer.render(templateName, model, writer);
    }
}
