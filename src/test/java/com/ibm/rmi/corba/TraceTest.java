/*
 * Checks where trace and message output goes for each Debug setting, including masking of listed
 * property values and a custom RAS manager. Each case goes through run, which starts this class's
 * main in a fresh JVM with key/value pairs as its arguments and returns the combined output. main
 * logs one line before any ORB exists, then creates and destroys an ORB from those arguments.
 */
package com.ibm.rmi.corba;

import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.ORBRasManager;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.ras.TrcLogger;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** RAS is set up once per process, so each case runs an ORB in a JVM of its own. */
public class TraceTest {
    public static void main(String[] args) {
        // Logged before the ORB reads its settings; it is expected in the output with Debug true
        // and absent with Debug false.
        Trc.info("early line", TraceTest.class.getName(), "main");
        com.ibm.CORBA.iiop.UtilDelegateTest.orb(args).destroy();
    }

    /**
     * Named by the RasManager property; its trace logger prefixes each line with MYRAS so the
     * trace file shows this manager was used.
     */
    public static class RasManager implements ORBRasManager {
        public TrcLogger createOrbMsgLogger(String org, String prod, String comp, String name) {
            return new TrcLogger();
        }

        public TrcLogger createOrbTrcLogger(String org, String prod, String comp, String name) {
            return new TrcLogger() {
                public void log(String line) {
                    super.log("MYRAS " + line);
                }
            };
        }
    }

    /**
     * Uses the current JVM and class path, with stderr merged into stdout; a non-zero exit fails
     * with the output as the message.
     */
    static String run(String... props) throws Exception {
        List<String> cmd = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), TraceTest.class.getName()));
        cmd.addAll(List.of(props));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the child.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    @Test
    public void traceGoesWhereDebugOutputSays() throws Exception {
        // HidePropertyValues lists BootstrapHost, so its value must be masked as ********;
        // RasManager x is given with Debug true and reported as not parsed.
        String out = run("com.ibm.CORBA.Debug", "true", "com.ibm.CORBA.Debug.Output", "stdout",
                         "com.ibm.CORBA.HidePropertyValues", "com.ibm.CORBA.BootstrapHost",
                         "com.ibm.CORBA.BootstrapHost", "secret.host", "com.ibm.CORBA.RasManager", "x");
        assertTrue(out.contains("early line"));
        assertFalse(out.contains("secret.host"));
        assertTrue(out.contains("com.ibm.CORBA.BootstrapHost = ********"));
        assertTrue(out.contains("not parsed during ORB init: com.ibm.CORBA.RasManager"));

        File f = Files.createTempFile("trace", ".log").toFile();
        // Trace goes to a file through RasManager: nothing reaches the console and the file
        // carries the MYRAS prefix.
        out = run("com.ibm.CORBA.Debug", "trace", "com.ibm.CORBA.Debug.Output", f.getPath(),
                  "com.ibm.CORBA.RasManager", RasManager.class.getName());
        assertEquals("", out);
        assertTrue(new String(Files.readAllBytes(f.toPath())).contains("MYRAS "));

        // An unloadable manager class is reported, and the child still exits with 0.
        out = run("com.ibm.CORBA.Debug", "message", "com.ibm.CORBA.Debug.Output", f.getPath(),
                  "com.ibm.CORBA.RasManager", "no.such.Manager");
        assertTrue(out.contains("Could not start RAS Manager no.such.Manager"));
        // With Debug false the early line is dropped.
        out = run("com.ibm.CORBA.Debug", "false");
        assertFalse(out.contains("early line"));
    }
}
