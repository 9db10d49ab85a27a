/*
 * Seeds a fresh test platform from a scenario file. The file is parsed as JSON and its settings
 * and steps are removed, so running it only loads what it seeds. The output log is then cleared.
 */
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Test helper: starts a test from an example's records. */
public final class Scenarios {
    private Scenarios() {
    }

    /** A platform holding what a scenario file seeds (user, files, records, SQL rows), without its settings and steps. */
    public static Runner withRecordsOf(String scenarioFile) throws IOException {
        // The path is resolved against the working directory and its bytes are decoded as UTF-8.
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get(scenarioFile)), StandardCharsets.UTF_8));
        scenario.remove("settings");
        scenario.remove("steps");
        Runner runner = new Runner();
        runner.run(scenario);
        // Clearing here keeps lines printed while seeding out of later checks such as the newest
        // line shown.
        Out.clear();
        return runner;
    }
}
