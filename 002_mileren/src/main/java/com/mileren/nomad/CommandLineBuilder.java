/*
 * Base for builders that turn a CommandInfo into a process command line. It also writes the
 * metrics configuration file under a given home directory. That file comes from a bundled
 * template, and InfluxDB and Grafana blocks are inserted at marker comments when the matching
 * Nomad metadata flags are set.
 */
package com.mileren.nomad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public abstract class CommandLineBuilder {

    private static final String INFLUX_MARKER = "<!-- InfluxDB reporter placeholder-->";
    private static final String GRAFANA_MARKER = "<!-- grafana datasource placeholder-->";

    /**
     * Not verbose, so only the logger's non-verbose output is shown.
     */
    private static final LightLogger logger = new LightLogger(false);

    public abstract String toCommandLine(CommandInfo commandInfo) throws Exception;

    protected void generateMetricsXml(String gsHome) {
        // Only a case-insensitive "true" sets a flag; with both flags unset nothing is read or
        // written and any existing metrics file is left as it is.
        boolean isGrafana = Boolean.parseBoolean(System.getenv("NOMAD_META_GRAFANA_FLAG"));
        boolean isInflux = Boolean.parseBoolean(System.getenv("NOMAD_META_INFLUX_FLAG"));
        if (isGrafana || isInflux) {
            String template = getResourceFileAsString("/com/mileren/cli/utils/metrics.template");
            String influxBlock = getResourceFileAsString("/com/mileren/cli/utils/influxBlock.txt");
            String grafanaBlock = getResourceFileAsString("/com/mileren/cli/utils/grafanaBlock.txt");

            // The template must hold the InfluxDB marker before the Grafana marker. Group 1 is the
            // text before the first marker, group 3 the text between them and group 5 the text
            // after; the markers themselves are dropped. With repeated markers, the greedy groups
            // match the last usable pair.
            Pattern pattern = Pattern.compile("((?s).*)(<!-- InfluxDB reporter placeholder-->)((?s).*)(<!-- grafana datasource placeholder-->)((?s).*)");
            Matcher matcher = pattern.matcher(template);

            if (matcher.matches()) {
                StringBuilder metricXml = new StringBuilder( matcher.group(1) );
                if (isInflux) {
                    // Each inserted block is wrapped in newlines, so it sits on its own lines
                    // where the marker was.
                    metricXml.append("\n").append(influxBlock).append("\n");
                }
                metricXml.append(matcher.group(3));
                if (isGrafana) {
                    metricXml.append("\n").append(grafanaBlock).append("\n");
                }
                metricXml.append(matcher.group(5));
                Path metricsFilePath = Paths.get(gsHome + "/config/metrics/metrics.xml");
                if (metricsFilePath.toFile().exists()) {
                    metricsFilePath.toFile().delete();
                }
                // A write failure, such as a missing config/metrics directory, is only logged and
                // does not stop the caller.
                try {
                    PrintWriter writer = new PrintWriter(metricsFilePath.toFile());
                    writer.println(metricXml.toString());
                    writer.close();
                } catch (IOException e) {
                    logger.error("Could not write metric.xml file to " + metricsFilePath.toAbsolutePath(), e);
                }

            } else {
                throw new IllegalStateException("Could not find influx/grafana place holders in [" + template + "], could not match pattern");
            }
        }
    }

    private String getResourceFileAsString(String name) {
        // A missing resource yields null, which fails when the reader is built. The reader is
        // closed after reading and uses the platform charset.
        InputStream in = CommandLineBuilder.class.getResourceAsStream(name);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            // Lines are rejoined with the platform separator, so the original line endings and any
            // final newline are not kept.
            return reader.lines().collect(Collectors.joining(System.lineSeparator()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
