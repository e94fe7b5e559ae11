/*
 * Where and how Jespa logs. Jespa writes its own log file (jespa.log, rotated by the
 * troubleshooting page into jespa.log.1 ... jespa.log.9) unless the admin chose to route it into
 * log4j. The log level and the log4j choice are NTLM settings; the file is the jespa.log.path given
 * in the additional Jespa parameters, else the application's default.
 */
package org.cyvino.easysso.ntlm.jespa;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.ntlm.config.DefaultSettings;
import org.cyvino.easysso.ntlm.config.NTLMConfigResource;

@Component
public class JespaLogComponent {

    private static final Logger log = Logger.getLogger(JespaLogComponent.class);

    private final PluginSettingsFactory pluginSettingsFactory;
    private final ApplicationInfoService applicationInfoService;

    @Autowired
    public JespaLogComponent(PluginSettingsFactory pluginSettingsFactory, ApplicationInfoService applicationInfoService) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.applicationInfoService = applicationInfoService;
    }

    /**
     * The Jespa log file, or null while Jespa logs through log4j.
     */
    public String getJespaLogPath() {
        return getJespaLogPath(false);
    }

    /**
     * The absolute path of the Jespa log file; with ignoreLog4jChoice false it is null while
     * Jespa logs through log4j.
     */
    public String getJespaLogPath(boolean ignoreLog4jChoice) {
        if (!ignoreLog4jChoice && Boolean.parseBoolean(getLog4Choice())) {
            return null;
        }
        String path = null;
        String additionalParameters = getSettings().getString(NTLMConfigResource.ADDITIONAL_PARAMETERS, null);
        if (additionalParameters != null) {
            Properties properties = new Properties();
            try {
                properties.load(new StringReader(additionalParameters));
                path = properties.getProperty("jespa.log.path");
            } catch (IOException | IllegalArgumentException e) {
                log.warn("Cannot read the additional Jespa parameters", e);
            }
        }
        if (StringUtils.isBlank(path)) {
            path = applicationInfoService.getDefaultJespaLogPath();
        }
        return new File(path.trim()).getAbsolutePath();
    }

    /**
     * The Jespa log file and its rotated copies (jespa.log.1, jespa.log.2, ...) that exist.
     */
    public Set<File> getAllJespaLogFiles() {
        File logFile = new File(getJespaLogPath(true));
        String name = logFile.getName();
        File[] files = logFile.getParentFile().listFiles(
                file -> file.isFile() && (file.getName().equals(name) || file.getName().matches(Pattern.quote(name) + "\\.\\d+")));
        return files == null ? new HashSet<>() : new HashSet<>(Arrays.asList(files));
    }

    /**
     * The Jespa log level (0 to 4, as text); "1" when never set.
     */
    public String getJespaLogLevel() {
        return getSettings().getString(NTLMConfigResource.JESPA_LOG_LEVEL, DefaultSettings.getLogLevel());
    }

    public void setJespaLogLevel(String level) {
        getSettings().put(NTLMConfigResource.JESPA_LOG_LEVEL, level);
    }

    /**
     * "true" when Jespa logs through log4j; "false" when never set.
     */
    public String getLog4Choice() {
        return getSettings().getString(NTLMConfigResource.LOG4J_CHOICE, "false");
    }

    public void setLog4Choice(String log4Choice) {
        getSettings().put(NTLMConfigResource.LOG4J_CHOICE, log4Choice);
    }

    private NTLMConfigResource.InnerPluginSettings getSettings() {
        return new NTLMConfigResource.InnerPluginSettings(pluginSettingsFactory, applicationInfoService.getConfigKey());
    }
}
