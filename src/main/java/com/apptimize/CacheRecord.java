/*
 * Immutable pair of a record's write date and its text; the text is null when only the date was
 * asked for or reading failed.
 */
package com.apptimize;

import java.util.Date;

/**
 * A record that an earlier run left in the {@link CacheStorage}: when it was written and what it says.
 */
final class CacheRecord {
    private final Date date;
    private final String message;

    CacheRecord(Date date, String message) {
        this.date = date;
        this.message = message;
    }

    Date getDate() {
        return date;
    }

    String getMessage() {
        return message;
    }
}
