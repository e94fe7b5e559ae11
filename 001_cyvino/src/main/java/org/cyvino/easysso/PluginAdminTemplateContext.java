/*
 * Supplies the admin templates with values drawn from the state manager's current state: state
 * name, documentation and EULA text, licence details, localised configuration-required messages
 * and a rendered progress bar. The plugin version and getting-started URL are read once in the
 * constructor from the matching EasySSO plugin. Most getters call getCurrentState() afresh, so
 * they follow state changes, while those two fields do not. The progress bar maps the state name
 * and licence status to an ordered step list and renders a separate template into a string.
 */
package org.cyvino.easysso;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.cyvino.easysso.ntlm.statemachine.StateManager;

public class PluginAdminTemplateContext {
    private final Logger log = Logger.getLogger(PluginAdminTemplateContext.class);
    /**
     * These keys hold, in the progress bar model, the state name, the 1-based display position of
     * the active step and the ordered step labels.
     */
    private final String CONFIG_STATE_NAME = "stateName";
    private final String CONFIG_ACTIVE_STEP = "activeStep";
    private final String CONFIG_STEPS = "steps";
    /**
     * Both stay empty when no installed plugin key matches in the constructor.
     */
    private String pluginVersion = "";
    private String getStartedUrl = "";
    private final StateManager stateManager;
    private final I18nResolver i18nResolver;
    private final ApplicationProperties applicationProperties;
    private final TemplateRenderer renderer;
    private final ApplicationInfoService applicationInfoService;


    public PluginAdminTemplateContext(StateManager stateManager, I18nResolver i18nResolver
            , ApplicationProperties applicationProperties
            , TemplateRenderer renderer, ApplicationInfoService applicationInfoService, PluginAccessor pluginAccessor) {
        this.stateManager = stateManager;
        this.i18nResolver = i18nResolver;
        this.applicationProperties = applicationProperties;
        this.renderer = renderer;
        this.applicationInfoService = applicationInfoService;
        Collection<Plugin> plugins = pluginAccessor.getPlugins();
        Pattern pattern = Pattern.compile("org\\.cyvino\\.(jira|confluence|bamboo|bitbucket|fecru)\\.plugins\\.easysso");

        for (Plugin p : plugins) {
            if (pattern.matcher(p.getKey()).matches())  {
                this.pluginVersion = p.getPluginInformation().getVersion();
                this.getStartedUrl = p.getPluginInformation().getParameters().get("post.install.url");
            }
        }
    }

    /**
     * HtmlSafe marks the returned text so the Velocity renderer does not HTML-escape it.
     */
    @HtmlSafe
    public String getCurrentStateName() {
        return this.stateManager.getCurrentState().getStateType().getKey();
    }

    @HtmlSafe
    public String getDocumentationLink() {
        return this.stateManager.getCurrentState().getDocumentationLink();
    }

    @HtmlSafe
    public String getJespaEULA() throws IOException {
        return this.stateManager.getCurrentState().getJespaEULA();
    }

    /**
     * Only the exact FULLY_ENABLED key counts, so licence-specific or other states give false.
     */
    public boolean isConfigFinished() {
        String state = getCurrentStateName();
        return state.equals("FULLY_ENABLED");
    }

    @HtmlSafe
    public String getConfigRequiredTitle() {
        String key = this.stateManager.getCurrentState().getConfigRequiredAsHTML();
        // Looks up the key's .title message with the platform id and the base URL's UPM path as
        // arguments; the description below uses the same arguments.
        return this.i18nResolver.getText(key + ".title", (Serializable[]) new String[]{this.applicationProperties.getPlatformId(), this.applicationInfoService.getBaseUrl() + "/plugins/servlet/upm"});
    }

    @HtmlSafe
    public String getConfigRequiredDescription() {
        String key = this.stateManager.getCurrentState().getConfigRequiredAsHTML();
        return this.i18nResolver.getText(key + ".description", (Serializable[]) new String[]{this.applicationProperties.getPlatformId(), this.applicationInfoService.getBaseUrl() + "/plugins/servlet/upm"});
    }

    public boolean displayJespaMessage() {
        String state = getCurrentStateName();
        return state.equals("NOTHING") || state.equals("CYVINO") || state.equals("CYVINO_CONFIG");
    }

    /**
     * Renders ntlm/progressbar.vm into a string; on an IOException the error is only logged at
     * debug level, and whatever was written so far is returned, possibly empty.
     */
    @HtmlSafe
    public String getProgressBarHtml() {
        Writer writer = new StringWriter();
        Map<String, Object> data = getProgressData();

        try {
            this.renderer.render("ntlm/progressbar.vm", data, writer);
        } catch (IOException ignore) {
            log.debug("encountered an error rendering ntlm progressbar", ignore);
        }

        return writer.toString();
    }

    private Map<String, Object> getProgressData() {
        Map<String, Object> details = this.stateManager.getCurrentState().getLicenceDetails();
        Object licenseStatus = details.get("licenseStatus");
        // A missing licenseStatus counts as 0; a present value must be an Integer, or the cast
        // throws.
        int licenseStatusNumber = licenseStatus == null ? 0 : (Integer) licenseStatus;
        String state = getCurrentStateName();
        Map<String, Integer[]> map = new HashMap<>();
        // Labels in fixed step order; the numbers in the table below are 1-based indexes into this
        // array.
        String[] steps = {
                this.i18nResolver.getText("easysso.tracker.status.install") // 1
                , this.i18nResolver.getText("easysso.tracker.status.easyssolicense") // 2
                , this.i18nResolver.getText("easysso.tracker.status.uploadjespa") // 3
                , this.i18nResolver.getText("easysso.tracker.status.config") // 4
                , this.i18nResolver.getText("easysso.tracker.status.trialmode") // 5
                , this.i18nResolver.getText("easysso.tracker.status.productionmode") // 6
        };


        // first value is the active step, the rest is the display order of the steps
        map.put("NOTHING", new Integer[]{1, 1, 2, 3, 4, 5, 6}); // 1
        map.put("CYVINO", new Integer[]{2, 1, 2, 3, 4, 5, 6}); // 2
        map.put("CYVINO_CONFIG", new Integer[]{4, 1, 2, 4, 3, 5, 6}); // 3

        // Rows without a suffix serve licence status 0; the _TRIAL group below serves status 1 and
        // the _PRODUCTION group serves any other value.
        map.put("JESPA", new Integer[]{1, 1, 2, 3, 4, 5, 6}); // 1
        map.put("JESPA_ZIP", new Integer[]{3, 1, 3, 2, 4, 5, 6}); // 2
        map.put("ZIP", new Integer[]{3, 1, 3, 2, 4, 5, 6}); // 3
        map.put("JESPA_CONFIG", new Integer[]{4, 1, 3, 4, 2, 5, 6}); // 4
        map.put("NEEDS_CONFIGURING", new Integer[]{3, 1, 2, 3, 4, 5, 6}); // 5
        map.put("JESPA_CYVINO", new Integer[]{3, 1, 2, 3, 4, 5, 6}); // 6

        map.put("JESPA_ZIP_TRIAL", new Integer[]{3, 1, 3, 2, 4, 5, 6}); // 1
        map.put("ZIP_TRIAL", new Integer[]{3, 1, 3, 2, 4, 5, 6}); // 2
        map.put("JESPA_CONFIG_TRIAL", new Integer[]{4, 1, 3, 4, 2, 5, 6}); // 3
        map.put("NEEDS_CONFIGURING_TRIAL", new Integer[]{3, 1, 2, 3, 4, 5, 6}); // 4
        map.put("JESPA_CYVINO_TRIAL", new Integer[]{3, 1, 2, 3, 4, 5, 6}); // 5
        map.put("CYVINO_ZIP_TRIAL", new Integer[]{3, 1, 2, 3, 4, 5, 6}); // 6
        map.put("FULLY_ENABLED_TRIAL", new Integer[]{5, 1, 2, 3, 4, 5, 6}); // 7

        map.put("JESPA_ZIP_PRODUCTION", new Integer[]{3, 1, 3, 2, 4, 5, 6}); // 1
        map.put("ZIP_PRODUCTION", new Integer[]{3, 1, 3, 2, 4, 5, 6}); // 2
        map.put("JESPA_CONFIG_PRODUCTION", new Integer[]{4, 1, 3, 4, 2, 5, 6}); // 3
        map.put("NEEDS_CONFIGURING_PRODUCTION", new Integer[]{3, 1, 2, 3, 4, 5, 6}); // 4
        map.put("JESPA_CYVINO_PRODUCTION", new Integer[]{3, 1, 2, 3, 4, 5, 6}); // 5
        map.put("CYVINO_ZIP_PRODUCTION", new Integer[]{3, 1, 2, 3, 4, 5, 6}); // 6
        map.put("FULLY_ENABLED_PRODUCTION", new Integer[]{6, 1, 2, 3, 4, 5, 6}); // 7


        Map<String, Object> data = new HashMap<>();
        data.put(CONFIG_STATE_NAME, state);
        // The suffix comes from the licence status: 0 adds nothing, 1 adds _TRIAL, any other
        // number adds _PRODUCTION; for example, JESPA_CONFIG with status 2 looks up
        // JESPA_CONFIG_PRODUCTION. A state without a row for that suffix, such as NOTHING with
        // status 1, finds no entry.
        Integer[] stateSteps = map.get(state + (licenseStatusNumber == 0 ? "" : licenseStatusNumber == 1 ? "_TRIAL" : "_PRODUCTION")); // it could lead in some cases to null

        String[] orderedSteps = new String[steps.length];

        // Without a row, the model holds only stateName, with no steps or activeStep.
        if (stateSteps != null) {
            int currentStep = stateSteps[0];
            int step;

            // Trace for {4,1,3,4,2,5,6}: positions 1 to 6 get install, uploadjespa, config,
            // easyssolicense, trialmode and productionmode, and since step 4 sits at position 3,
            // activeStep becomes 3, the display position rather than the step number.
            for (int i = 1, l = stateSteps.length; i < l; i++) {
                step = stateSteps[i];
                orderedSteps[i-1] = steps[step-1];
                if (step == currentStep) {
                    data.put(CONFIG_ACTIVE_STEP, i);
                }
            }

            data.put(CONFIG_STEPS, orderedSteps);
        }

        return data;
    }


    /**
     * Returns the current state's licence details, the same map getProgressData reads
     * licenseStatus from.
     */
    public Map<String, Object> getLicenseDetails() {
        return this.stateManager.getCurrentState().getLicenceDetails();
    }

    @HtmlSafe
    public String getStartedLink() {
        return this.getStartedUrl;
    }

    @HtmlSafe
    public String getPluginVersion() {
        return this.pluginVersion;
    }

    @HtmlSafe
    public String getPasswordScriptLink() {
        return this.stateManager.getCurrentState().getPasswordScriptLink();
    }
}
