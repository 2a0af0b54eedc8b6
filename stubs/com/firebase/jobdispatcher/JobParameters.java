// Stand-in for Firebase JobDispatcher, which no registry here serves: what a running job knows.
package com.firebase.jobdispatcher;

/**
 * The library's version also exposes service and extras.
 */
public interface JobParameters {
    String getTag();
}
