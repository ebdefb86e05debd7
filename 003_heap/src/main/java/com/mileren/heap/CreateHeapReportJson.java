/*
 * Analyzes the heap dump at the path given as the first argument, builds a JSON tree for the space
 * named by the second argument, and writes it as a JSON file under the configured config
 * directory.
 */
package com.mileren.heap;

import com.mileren.heap.space.MileRenHeapReport;
import com.mileren.heap.space.SpaceHeapAnalyzer;
import com.mileren.start.SystemLocations;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.simple.JSONObject;

public class CreateHeapReportJson {
    public static void main(String[] args) throws IOException {
        // Both arguments are required; fewer than two throws ArrayIndexOutOfBoundsException before
        // any file is written.
        final MileRenHeapReport report = SpaceHeapAnalyzer.analyze(Paths.get(args[0]), false);
        String spaceName = args[1];
        // The config location is made absolute before being joined with the report's relative
        // subpath.
        final Path path = SystemLocations.singleton().config().toAbsolutePath();
        JSONObject spaceTree = report.heapJson(spaceName);
        // The space name becomes the file name under config/ui/heapReports, which must already
        // exist; write failures are printed and rethrown.
        try(FileWriter file = new FileWriter(path + "/ui/heapReports/" + spaceName + ".json")){
            file.write(spaceTree.toJSONString());
            file.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }


}
