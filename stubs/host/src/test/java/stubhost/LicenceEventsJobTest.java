package stubhost;

import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job "licence events": a removed or changed licence of this plug-in makes the state re-check it. */
class LicenceEventsJobTest extends JobTest {

    @Test
    void licenceEventsOfThisPluginTriggerACheck() {
        int before = LICENCE_LOOKUPS.get();
        host.services().publish(new PluginLicenseRemovedEvent(PLUGIN_KEY));
        int afterRemoved = LICENCE_LOOKUPS.get();
        assertTrue(afterRemoved > before, "removed licence re-checked");
        host.services().publish(new PluginLicenseChangeEvent(PLUGIN_KEY));
        int afterChanged = LICENCE_LOOKUPS.get();
        assertTrue(afterChanged > afterRemoved, "changed licence re-checked");
        host.services().publish(new PluginLicenseChangeEvent("some.other.plugin"));
        assertEquals(afterChanged, LICENCE_LOOKUPS.get(), "another plug-in's licence is not this one's business");
    }
}
