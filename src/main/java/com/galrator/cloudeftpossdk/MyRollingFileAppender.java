package com.galrator.cloudeftpossdk;

import ch.qos.logback.core.rolling.RollingFileAppender;

/**
 * The rolling log file appender WedgeAPI sets up; logback's RollingFileAppender does the work.
 */
class MyRollingFileAppender<E> extends RollingFileAppender<E> {
}
