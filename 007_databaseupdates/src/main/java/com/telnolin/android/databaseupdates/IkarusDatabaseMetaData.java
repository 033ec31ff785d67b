/*
 * Immutable value holding a database's version and creation time. The time is given as calendar
 * fields and kept as epoch milliseconds. The constructor is private;
 * IkarusDatabaseUpdater.getDatabaseMetaData returns an instance from its native call.
 */
package com.telnolin.android.databaseupdates;

import java.util.Calendar;
import java.util.Date;

/**
 * This class represents meta data about an IKARUS database.
 */
public final class IkarusDatabaseMetaData {
    private final int version;
    /**
     * Stored as milliseconds, so each getCreationDate call returns a new Date and changes to it
     * never affect this object.
     */
    private final long creationDate;

    private IkarusDatabaseMetaData(int version, int creationYear, int creationMonth, int creationDay,
                                   int creationHour, int creationMinute) {
        this.creationDate = getCreationDate(creationYear, creationMonth, creationDay, creationHour, creationMinute);
        assert creationYear >= 0 : "creation year must be positive, is " + creationYear;
        assert creationMonth >= 0 : "creation month must be positive, is " + creationMonth;
        assert creationDay >= 0 : "creation day must be positive, is " + creationDay;

        this.version = version;
    }

    /**
     * Uses the default time zone. clear() zeroes the seconds and milliseconds; for example, month
     * 3, day 7, 14:30 becomes March 7 at 14:30:00.000 local time.
     */
    private static long getCreationDate(int creationYear, int creationMonth, int creationDay, int creationHour,
                                        int creationMinute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // months in Calendar are 0-11
        calendar.set(creationYear, creationMonth - 1, creationDay, creationHour, creationMinute);
        return calendar.getTimeInMillis();
    }

    public int getVersion() {
        assert this.version >= 0 : "version must be positive, is " + version;
        return this.version;
    }

    public Date getCreationDate() {
        return new Date(this.creationDate);
    }
}
