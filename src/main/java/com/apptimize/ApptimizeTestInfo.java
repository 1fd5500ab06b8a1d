/*
 * Read-only record of a test enrolment, created by the SDK through the package-private
 * constructor. Only the participated flag changes: setParticipated turns it on and nothing here
 * turns it off. The field is volatile, so a flag set on the SDK's thread is seen on the app's
 * thread.
 */
package com.apptimize;

/** Describes a test that the user is enrolled in, and the variant the user sees. */
public class ApptimizeTestInfo {
    private final String testName;
    private final Long testId;
    private final String variantName;
    private final Long variantId;
    private final long enrolledTime;
    private volatile boolean participated;

    ApptimizeTestInfo(String testName, Long testId, String variantName, Long variantId, long enrolledTime) {
        this.testName = testName;
        this.testId = testId;
        this.variantName = variantName;
        this.variantId = variantId;
        this.enrolledTime = enrolledTime;
    }

    public String getTestName() {
        return testName;
    }

    public Long getTestId() {
        return testId;
    }

    public String getEnrolledVariantName() {
        return variantName;
    }

    public Long getEnrolledVariantId() {
        return variantId;
    }

    /** When the user was enrolled, in milliseconds since the epoch. */
    public long getEnrolledTime() {
        return enrolledTime;
    }

    /** Whether the user has run the test (or read one of its values) since being enrolled. */
    public boolean userHasParticipated() {
        return participated;
    }

    void setParticipated() {
        participated = true;
    }

    @Override
    public String toString() {
        // Prints, for example, ApptimizeTestInfo{Color (7), variant Red (12), participated}; the
        // last part appears only once the flag is set, and null ids print as null.
        return "ApptimizeTestInfo{" + testName + " (" + testId + "), variant " + variantName + " (" + variantId + ")"
                + (participated ? ", participated" : "") + "}";
    }
}
