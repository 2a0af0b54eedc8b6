// Stand-in for Firebase JobDispatcher's driver, which hands jobs to Google Play services, a host
// these machines lack. It does that host's part: a job has no constraints, so its service is
// started at once with the job's tag.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    /**
     * Returns no result code, unlike the library's driver.
     */
    void schedule(Job job) {
        context.startService(new Intent(context, job.getService()).putExtra(JobService.EXTRA_TAG, job.getTag()));
    }
}
