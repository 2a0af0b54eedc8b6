/*
 * Logs the tag of each job and finishes it at once. onStopJob returns false, so a job stopped
 * early is not rescheduled.
 */
package com.galridex.gameengine;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Runs the job that FirebaseNotificationCenter schedules for a data payload.
 */
public class MyJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters job) {
        Log.d("MyJobService", "Performing job " + job.getTag());
        // No work is left running, so the job is done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
