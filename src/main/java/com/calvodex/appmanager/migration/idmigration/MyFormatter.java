/*
 * Uses getMessage rather than formatMessage, so a record comes out as its raw text, with no level,
 * time or parameter substitution.
 */
package com.calvodex.appmanager.migration.idmigration;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each record of the id migration logs as its message and a line break.
 */
public class MyFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        return record.getMessage() + System.lineSeparator();
    }
}
