/*
 * Runs the command-line entry point in-process with standard output captured, and checks two
 * outcomes: the version request exits with 0 and prints release and licensing text, while a bad
 * license code exits with a non-zero code and a message that quotes the code.
 */
package com.martiansoftware.chatkeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MainTest {

    /** Runs the command line as Main does: its exit code, then what it printed. */
    private static String[] run(String... args) {
        // System.out is replaced for the whole process, so the original is kept and put back in
        // finally, even when Main.run throws; slot 0 of the result holds the exit code as text and
        // slot 1 holds everything printed.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            int code = Main.run(args);
            return new String[] { Integer.toString(code), buf.toString() };
        } finally {
            System.setOut(out);
        }
    }

    @Test
    void versionNamesTheReleaseAndItsDate() {
        String[] result = run("--version");
        assertEquals("0", result[0]);
        assertTrue(result[1].contains("ChatKeeper version 2026.03.001"), result[1]);
        assertTrue(result[1].contains("Built 2026-03-01"), result[1]);
        assertTrue(result[1].contains("free/unlicensed version"), result[1]);
    }

    @Test
    void installLicenseRefusesABadCode() {
        String[] result = run("install-license", "xBADx");
        assertNotEquals("0", result[0]);
        assertTrue(result[1].contains("License code 'xBADx' is not valid."), result[1]);
    }
}
