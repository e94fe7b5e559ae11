/*
 * Both nested groups share one in-memory map behind a PluginSettingsFactory, so a value written
 * through one settings view can be read through another or straight from the map.
 * InnerPluginSettings checks that keys under the Jespa prefix are found by PluginSettings and
 * moved to its own keys when rewritten. Save builds a real NTLMConfigResource with a transaction
 * template that runs its callback inline. It then checks the admin gate, the stored Jespa
 * properties, the domain given to each computer account, and the order of the state and cluster
 * calls.
 */
package org.cyvino.easysso.ntlm.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.ntlm.config.entities.ComputerAccountXml;
import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.easysso.troubleshooting.ServletHelper;

/**
 * Where the NTLM settings are stored and how the admin resource saves them.
 */
class NTLMConfigResourceTest {
    /**
     * Doubles as the application's config key in Save, so the resource writes under the same
     * prefix that inner reads.
     */
    private static final String PREFIX = "org.cyvino.csso.jespa";

    /**
     * A new map for each test, since JUnit makes a new outer instance for each test method, nested
     * ones included.
     */
    private final Map<String, Object> global = new HashMap<>();
    /**
     * Each factory call returns a new settings view, but every view reads and writes the one
     * global map.
     */
    private final PluginSettingsFactory factory = () -> new com.atlassian.sal.api.pluginsettings.PluginSettings() {
        public Object get(String key) { return global.get(key); }
        public Object put(String key, Object value) { return global.put(key, value); }
        public Object remove(String key) { return global.remove(key); }
    };
    private final NTLMConfigResource.InnerPluginSettings inner = new NTLMConfigResource.InnerPluginSettings(factory, PREFIX);

    @Nested
    class InnerPluginSettings {
        @Test
        void itsKeysAreTheLegacyKeysThatPluginSettingsFallsBackToAndReplaces() {
            // Written as a legacy key through the prefixed view.
            inner.put(".includedIPAddresses", "10.0.0.1");
            PluginSettings settings = new PluginSettings(factory);
            // PluginSettings asked for the plain name finds the legacy value.
            assertEquals("10.0.0.1", settings.get("includedIPAddresses"));
            // Rewriting through PluginSettings removes the legacy key and stores the value under
            // the org.cyvino.easysso.settings prefix.
            settings.put("includedIPAddresses", "10.0.0.2");
            assertNull(inner.get(".includedIPAddresses"));
            assertEquals("10.0.0.2", global.get("org.cyvino.easysso.settings.includedIPAddresses"));
        }
    }

    @Nested
    class Save {
        private final ServletHelper servletHelper = mock(ServletHelper.class);
        private final NTLMSettings ntlmSettings = mock(NTLMSettings.class);
        /**
         * Deep stubs make getCurrentState() return the same mock state on each call, so the
         * ordered verification can name it.
         */
        private final StateManager stateManager = mock(StateManager.class, RETURNS_DEEP_STUBS);
        private final HttpServletRequest request = mock(HttpServletRequest.class);
        private final NTLMConfigResource resource;

        /**
         * Only the config key is stubbed on the application mock; it decides which prefix the
         * saved values get.
         */
        Save() {
            ApplicationInfoService app = mock(ApplicationInfoService.class);
            when(app.getConfigKey()).thenReturn(PREFIX);
            // Runs the callback directly on the calling thread, so everything the save writes is
            // in the map when putConfig returns.
            TransactionTemplate transactions = new TransactionTemplate() {
                public <T> T execute(TransactionCallback<T> action) { return action.doInTransaction(); }
            };
            resource = new NTLMConfigResource(factory, app, ntlmSettings, stateManager, transactions, servletHelper);
        }

        /**
         * One computer account is given a user name but no domain, so the domain it ends up with
         * can only come from the save.
         */
        private NTLMConfigResource.Settings settings() {
            NTLMConfigResource.Settings config = new NTLMConfigResource.Settings();
            config.setDomain("corp.example");
            config.logLevel = "3";
            config.spnego = true;
            ComputerAccountXml account = new ComputerAccountXml();
            account.setUsername("HOST1$");
            config.setComputerAccountXmls(List.of(account));
            return config;
        }

        @Test
        void onlyASystemAdminMaySave() {
            when(servletHelper.isSystemAdmin(request)).thenReturn(false);
            // A refused save must leave no trace: the map stays empty and no account is stored.
            assertEquals(401, resource.putConfig(settings(), request).getStatus());
            assertTrue(global.isEmpty());
            verify(ntlmSettings, never()).putComputerAccount(any());
        }

        @Test
        void savedSettingsFeedTheJespaPropertiesAndAccountsGetTheDomain() {
            when(servletHelper.isSystemAdmin(request)).thenReturn(true);
            assertEquals(200, resource.putConfig(settings(), request).getStatus());

            Map<String, Object> jespa = new HashMap<>();
            // jespaNameToValue maps each Jespa property name to its stored key; reading every key
            // through inner rebuilds the properties the save produced.
            NTLMConfigResource.Config.jespaNameToValue.forEach((name, key) -> jespa.put(name, inner.get(key)));
            // The configured domain becomes the bind string.
            assertEquals("corp.example", jespa.get("jespa.bindstr"));
            assertEquals("3", jespa.get("jespa.log.level"));
            assertEquals("true", inner.get(".spnego"));
            // The save leaves this key unset.
            assertNull(inner.get(".LOG4JCHOICE"));
            // The account is stored with the domain from the settings, not with the one it came
            // with.
            verify(ntlmSettings).putComputerAccount(argThat(a -> "corp.example".equals(a.getDomain())));
        }

        @Test
        void aSaveStampsTheConfigThenUpdatesTheStateThenTheCluster() {
            when(servletHelper.isSystemAdmin(request)).thenReturn(true);
            // Taken before the save, so the stored timestamp, written as a decimal string, must be
            // at least this value.
            long before = System.currentTimeMillis();
            resource.putConfig(settings(), request);
            assertTrue(Long.parseLong((String) inner.get(".ntlmConfigTimestamp")) >= before);
            // Checks the order across both mocks: the current state hears of the update before the
            // timestamp cache is reset.
            InOrder order = inOrder(stateManager.getCurrentState(), stateManager);
            order.verify(stateManager.getCurrentState()).settingsUpdated();
            order.verify(stateManager).resetTimestampCache();
        }
    }
}
