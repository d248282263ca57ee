/*
 * Writes trace lines to stderr, stdout or a file opened for appending, and only while logging is
 * on. The entry, exit, trace and exception calls all go through one private formatter. It prefixes
 * each message with the thread name and the class and method that logged it. Turning logging on or
 * off also updates ORBRas.isTrcLogging, but only when this instance is the one held in
 * ORBRas.orbTrcLogger, so that shared flag follows the registered logger.
 */
package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.ORBRas;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class TrcLogger {
    private boolean logging;
    private PrintStream out = System.err;

    public void setLogging(boolean on) {
        logging = on;
        // Other instances change only their own field and leave the shared flag alone.
        if (ORBRas.orbTrcLogger == this)
            ORBRas.isTrcLogging = on;
    }

    public boolean isLogging() {
        return logging;
    }

    public void setLoggingOutput(String output) {
        if ("stderr".equals(output)) {
            out = System.err;
        } else if ("stdout".equals(output)) {
            out = System.out;
        } else {
            try {
                // The file is opened for appending with autoflush on, so each println reaches the
                // file at once.
                out = new PrintStream(new FileOutputStream(output, true), true);
            } catch (IOException e) {
                // When the file cannot be opened, out keeps its previous stream and the error is
                // printed there.
                out.println("Could not open trace file " + output + ": " + e);
            }
        }
    }

    public void log(String line) {
        if (logging)
            out.println(line);
    }

    public void entry(long type, Object o, String m) {
        entry(type, o, m, null);
    }

    /**
     * The type argument is ignored; only the object, method, label and optional argument reach the
     * line.
     */
    public void entry(long type, Object o, String m, Object arg) {
        log(o, m, "Entry", arg);
    }

    public void exit(long type, Object o, String m) {
        exit(type, o, m, null);
    }

    public void exit(long type, Object o, String m, Object arg) {
        log(o, m, "Exit", arg);
    }

    public void trace(long type, Object o, String m, String msg) {
        log(o, m, msg, null);
    }

    public void trace(long type, Object o, String m, String msg, Object arg) {
        log(o, m, msg, arg);
    }

    public void exception(long type, Object o, String m, Exception e) {
        log(o, m, "Exception", e);
    }

    private void log(Object o, String m, String what, Object arg) {
        // o must not be null, because its class name is read. For example, thread main, an object
        // of class a.B, method m and an entry with argument 5 give "main a.B.m Entry 5".
        log(Thread.currentThread().getName() + " " + o.getClass().getName() + "."
            + m + " " + what + (arg == null ? "" : " " + arg));
    }
}
