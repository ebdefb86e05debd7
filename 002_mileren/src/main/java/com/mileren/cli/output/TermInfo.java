/*
 * Works out the terminal width in columns, never reporting less than 140. It first parses the
 * COLUMNS environment variable, and only when that fails does it run "tput cols" and read its
 * first line.
 */
package com.mileren.cli.output;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TermInfo {

    private static final Logger logger = LoggerFactory.getLogger(TermInfo.class);

    public static int columns() {
        int cols = 140;
        try {
            // If COLUMNS is unset, parseInt(null) throws, which leads to the tput fallback.
            cols = Math.max(cols, Integer.parseInt(System.getenv("COLUMNS")));
        } catch (Exception e) {
            ProcessBuilder pb = new ProcessBuilder().command("tput", "cols");
            try {
                Process p = pb.start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    p.waitFor();
                    // Math.max keeps the 140 floor, so a narrow terminal of 80 columns still
                    // reports 140.
                    cols = Math.max(cols, Integer.parseInt(reader.readLine().trim()));
                } finally {
                    p.getOutputStream().close();
                    p.getErrorStream().close();
                }
            } catch (Exception er) {
                // Any failure, such as tput missing or no output, is logged and the width stays
                // 140.
                logger.error(er.toString(), er);
            }
        }
        return cols;
    }
}
