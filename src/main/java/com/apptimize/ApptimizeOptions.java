/*
 * Holds the app's settings for the SDK in a mutable object whose setters each return the same
 * instance, so calls can be chained, as in new
 * ApptimizeOptions().setLogLevel(LogLevel.DEBUG).setStorageEnabled(false). Each log level carries
 * a one-letter tag for remote log lines. A fresh object logs at WARNING, keeps storage and refresh
 * on, and leaves the device name and all three server addresses null until they are set.
 */
package com.apptimize;

/**
 * The app's settings for the SDK. The servers' base addresses are settings too: the SDK writes no
 * address of its own, so an app (or a test) points them where it wants.
 */
public class ApptimizeOptions {

    /** The SDK's log levels, from the most to the least detailed. */
    public enum LogLevel {
        VERBOSE("V"),
        DEBUG("D"),
        INFO("I"),
        WARNING("W"),
        ERROR("E");

        private final String tag;

        LogLevel(String tag) {
            this.tag = tag;
        }

        /** The short tag of the level, as sent with remote log lines. */
        public String getTag() {
            return tag;
        }
    }

    /**
     * A new object starts at WARNING, the second least detailed level; setLogLevel stores whatever
     * it is given, null included.
     */
    private LogLevel logLevel = LogLevel.WARNING;
    private boolean storageEnabled = true;
    private boolean refreshEnabled = true;
    /**
     * The device name and the three base addresses start null; no setter here checks or normalises
     * its argument, so an empty or malformed address is kept exactly as passed.
     */
    private String deviceName;
    private String metadataUrl;
    private String resultsUrl;
    private String editorUrl;

    /**
     * Every field keeps its default until its setter is called.
     */
    public ApptimizeOptions() {
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    /** Whether the SDK keeps its state (metadata, attributes, results) in the app's storage. */
    public boolean isStorageEnabled() {
        return storageEnabled;
    }

    public ApptimizeOptions setStorageEnabled(boolean storageEnabled) {
        this.storageEnabled = storageEnabled;
        return this;
    }

    /** Whether a refresh of the app leaves a previewed configuration. */
    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    public ApptimizeOptions setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
        return this;
    }

    /** The device name shown in the editor; null for the device's model. */
    public String getDeviceName() {
        return deviceName;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    /** Base address of the metadata server. */
    public String getMetadataUrl() {
        return metadataUrl;
    }

    public ApptimizeOptions setMetadataUrl(String metadataUrl) {
        this.metadataUrl = metadataUrl;
        return this;
    }

    /** Base address of the results server, where tracked events are uploaded. */
    public String getResultsUrl() {
        return resultsUrl;
    }

    public ApptimizeOptions setResultsUrl(String resultsUrl) {
        this.resultsUrl = resultsUrl;
        return this;
    }

    /** Base address of the visual editor's link. */
    public String getEditorUrl() {
        return editorUrl;
    }

    public ApptimizeOptions setEditorUrl(String editorUrl) {
        this.editorUrl = editorUrl;
        return this;
    }
}
