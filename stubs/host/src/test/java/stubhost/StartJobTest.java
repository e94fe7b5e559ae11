package stubhost;

import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.easysso.ntlm.statemachine.strategy.StateStrategy;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job "start": the host comes up with the plug-in enabled, its state loaded and its heartbeat scheduled. */
class StartJobTest extends JobTest {

    @Test
    void hostStartsThePlugin() throws Exception {
        assertEquals(200, get("/login.action").statusCode());
        assertTrue(logged("EasySSO enabled"), "enabled event reached the plug-in");
        assertEquals(StateStrategy.Type.NOTHING, host.context().getBean(StateManager.class).getCurrentState().getStateType(),
                "no licence, no library: state NOTHING");
        assertTrue(logged("Successfully scheduled jobId="), "heartbeat scheduled after onStart");
    }
}
