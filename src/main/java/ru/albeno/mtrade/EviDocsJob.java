/*
 * Runs a background document check as a scheduled job on its own thread.
 */
package ru.albeno.mtrade;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class EviDocsJob extends JobService {
    private volatile boolean stopped;

    /**
     * Returning true tells the scheduler that work continues after this method returns.
     */
    @Override public boolean onStartJob(final JobParameters params) {
        stopped = false;
        new Thread(new Runnable() { public void run() {
            try {
                EviDocsCore.check(EviDocsJob.this, false);
            } catch (Exception error) {
                // A failed check just ends this run
            } finally { if (!stopped) jobFinished(params, false); }
        }}, "EviDocs-notifications").start(); return true;
    }

    /**
     * Returning true asks the scheduler to run the job again later.
     */
    @Override public boolean onStopJob(JobParameters params) { stopped = true; return true; }
}
