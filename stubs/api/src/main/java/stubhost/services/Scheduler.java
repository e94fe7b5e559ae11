// Part of the wiki-server stand-in: stands in for the host's scheduler
// (com.atlassian.scheduler.SchedulerService) with a scheduled executor.
package stubhost.services;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Jobs run on their schedule (once at a time, or at a fixed interval from a first run time; no time
 * means now) with the JobRunner registered under their runner key at the time of the run. Jobs
 * scheduled before start() wait for it.
 */
final class Scheduler implements SchedulerService {

    private static final Logger log = Logger.getLogger(Scheduler.class);

    private final ClassLoader pluginClassLoader;
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();
    private ScheduledExecutorService executor;

    Scheduler(ClassLoader pluginClassLoader) {
        this.pluginClassLoader = pluginClassLoader;
    }

    /** A scheduled job and the executor's handle of it (null until submitted). */
    private static final class Job {
        final JobId id;
        final JobConfig config;
        ScheduledFuture<?> future;

        Job(JobId id, JobConfig config) {
            this.id = id;
            this.config = config;
        }
    }

    synchronized void start() {
        executor = Executors.newScheduledThreadPool(2, task -> {
            Thread thread = new Thread(task, "host-scheduler");
            thread.setDaemon(true);
            thread.setContextClassLoader(pluginClassLoader);
            return thread;
        });
        jobs.values().forEach(this::submit);
    }

    synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        jobs.clear();
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public synchronized void scheduleJob(JobId jobId, JobConfig jobConfig) {
        unscheduleJob(jobId);
        Job job = new Job(jobId, jobConfig);
        jobs.put(jobId, job);
        if (executor != null) {
            submit(job);
        }
    }

    @Override
    public JobId scheduleJobWithGeneratedId(JobConfig jobConfig) {
        JobId jobId = JobId.of(UUID.randomUUID().toString());
        scheduleJob(jobId, jobConfig);
        return jobId;
    }

    @Override
    public synchronized void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null && job.future != null) {
            job.future.cancel(false);
        }
    }

    private void submit(Job job) {
        Schedule schedule = job.config.getSchedule();
        Date first = schedule.getFirstRunTime();
        long delay = first == null ? 0 : Math.max(0, first.getTime() - System.currentTimeMillis());
        if (schedule.getType() == Schedule.Type.INTERVAL) {
            // Any schedule type other than INTERVAL is run a single time after the delay, so a
            // cron schedule, which the Atlassian scheduler repeats, never recurs here.
            job.future = executor.scheduleAtFixedRate(() -> run(job), delay, schedule.getIntervalInMillis(), TimeUnit.MILLISECONDS);
        } else {
            job.future = executor.schedule(() -> run(job), delay, TimeUnit.MILLISECONDS);
        }
    }

    private void run(Job job) {
        if (job.config.getSchedule().getType() == Schedule.Type.RUN_ONCE) {
            jobs.remove(job.id, job);
        }
        JobRunner runner = runners.get(job.config.getJobRunnerKey());
        if (runner == null) {
            log.warn("No job runner registered for " + job.config.getJobRunnerKey() + "; job " + job.id + " skipped");
            return;
        }
        JobRunnerRequest request = () -> job.config;
        try {
            log.debug("Running job " + job.id + " with runner " + job.config.getJobRunnerKey());
            // The JobRunnerResponse that the runner returns is dropped, and no record of the run
            // is kept, whereas the Atlassian scheduler records each run's outcome.
            runner.runJob(request);
        } catch (RuntimeException e) {
            log.error("Job " + job.id + " failed", e);
        }
    }
}
