/*
 * Forwards log lines tagged with an Android Log priority to one SLF4J logger. VERBOSE maps to
 * trace and ERROR, WARN, INFO and DEBUG map to their SLF4J namesakes. Any other priority, such as
 * ASSERT, is dropped without logging.
 */
package com.galsario.logger;

import android.util.Log;

import androidx.annotation.Keep;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Keep
public class StLogger2 {
    
    private static final Logger sLogger = LoggerFactory.getLogger("ST-XDisplay");

    @Keep
    public static void logWrite(int priority, String line) {

        switch (priority) {
            case Log.ERROR:
                sLogger.error(line);
                break;
            case Log.DEBUG:
                sLogger.debug(line);
                break;
            case Log.INFO:
                sLogger.info(line);
                break;
            case Log.VERBOSE:
                sLogger.trace(line);
                break;
            case Log.WARN:
                sLogger.warn(line);
                break;
        }
    }
}
