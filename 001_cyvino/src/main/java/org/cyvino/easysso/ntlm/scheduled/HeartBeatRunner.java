/*
 * Scheduled job body that, on every run, sends a heartbeat to whatever state StateManager reports
 * as current and then calls cleanCache on SAMLCache. HeartBeatScheduler registers it under
 * HEARTBEAT_KEY and triggers it every 30 seconds.
 */
package org.cyvino.easysso.ntlm.scheduled;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;

import jakarta.annotation.Nullable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.easysso.saml.SAMLCache;

@Component
public class HeartBeatRunner implements JobRunner {
    private static final Logger log = Logger.getLogger(HeartBeatRunner.class);
    /**
     * The key is derived from the class name. The scheduler must register this runner and build
     * its JobConfig with this same key, or the runs find no runner.
     */
    public final static JobRunnerKey HEARTBEAT_KEY = JobRunnerKey.of(HeartBeatRunner.class.getName());
    private final StateManager stateManager;
    private final SAMLCache samlCache;

    @Autowired
    public HeartBeatRunner(StateManager stateManager, SAMLCache samlCache) {
        this.stateManager = stateManager;
        this.samlCache = samlCache;
    }


    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        log.debug("Heartbeat sent from scheduled job");
        // The state is looked up on every run rather than held in a field, so each heartbeat
        // reaches the state that is current at that moment.
        stateManager.getCurrentState().heartBeat();
        samlCache.cleanCache();
        return null;
    }
}
