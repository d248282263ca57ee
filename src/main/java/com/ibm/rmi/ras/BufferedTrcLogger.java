package com.ibm.rmi.ras;

import java.util.ArrayList;
import java.util.List;

/**
 * The trace logger in place before any ORB exists: keeps up to 1000 lines in memory.
 */
public class BufferedTrcLogger extends TrcLogger {
    private final List<String> lines = new ArrayList<String>();

    public BufferedTrcLogger() {
        setLogging(true);
    }

    public synchronized void log(String line) {
        if (isLogging() && lines.size() < 1000)
            lines.add(line);
    }

    public synchronized void traceTo(TrcLogger logger) {
        for (String line : lines)
            logger.log(line);
    }

    public synchronized void clear() {
        lines.clear();
    }
}
