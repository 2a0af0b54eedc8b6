// Stand-in for Firebase JobDispatcher, which no registry here serves: a job with no constraints,
// the service that runs it and its tag.
package com.firebase.jobdispatcher;

public class Job implements JobParameters {
    private final Class<? extends JobService> service;
    private final String tag;

    Job(Class<? extends JobService> service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    public Class<? extends JobService> getService() {
        return service;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public static class Builder {
        private Class<? extends JobService> service;
        private String tag;

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * No checks here; the library's builder throws when the service or tag is missing.
         */
        public Job build() {
            return new Job(service, tag);
        }
    }
}
