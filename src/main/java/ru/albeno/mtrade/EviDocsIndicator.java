/*
 * Collapses many package statuses into a single home-screen state with a count. Revision outranks
 * processing, processing outranks waiting, and waiting outranks approved.
 */
package ru.albeno.mtrade;

/**
 * Reduces package statuses to the most urgent one for the home-screen action,
 * together with the number of packages in that status.
 */
public final class EviDocsIndicator {
    public static final class Result {
        public final String status;
        public final int count;
        Result(String status, int count) { this.status = status; this.count = count; }
    }

    /**
     * The arrays are parallel by index. The two time arrays are read only at indexes whose status
     * is approved or accepted. Unrecognised statuses are not counted.
     */
    public static Result summarize(String[] statuses, long[] activityMillis, long[] seenMillis) {
        int revision = 0;
        int processing = 0;
        int waiting = 0;
        int approved = 0;
        for (int index = 0; index < statuses.length; index++) {
            String status = statuses[index];
            if ("legal_revision".equals(status) || "needs_revision".equals(status)
                    || "audit_revision".equals(status)) {
                revision++;
            } else if ("legal_processing".equals(status)
                    || "audit_processing".equals(status)
                    || "processing".equals(status)) {
                processing++;
            } else if ("legal_review".equals(status)
                    || "audit_review".equals(status)
                    || "queued".equals(status)
                    || "needs_review".equals(status)) {
                waiting++;
            } else if (("approved".equals(status) || "accepted".equals(status))
                    && activityMillis[index] > seenMillis[index]) {
                approved++;
            }
        }
        // For example, one queued package and two unseen approved ones give "waiting" with count
        // 1, because the higher rank wins regardless of count.
        if (revision > 0) return new Result("revision", revision);
        if (processing > 0) return new Result("processing", processing);
        if (waiting > 0) return new Result("waiting", waiting);
        if (approved > 0) return new Result("approved", approved);
        // "normal" with count 0 is returned for an empty array or when nothing matched.
        return new Result("normal", 0);
    }
}
