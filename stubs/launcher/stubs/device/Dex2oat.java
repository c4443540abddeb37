/* Stand-in for the device's dex2oat (/system/bin/dex2oat), which can't run on this host: a small
 * POSIX shell program that records the command line it is run with and exits 0, as a successful
 * compile does. install(dir) writes it into dir and points the app's dex2oat command
 * (Odex2OtaUtil.CMD_DEX2OAT_PATH) at it; commands() returns the recorded command lines. */
package stubs.device;

import com.oppo.ota.preodex.Odex2OtaUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Dex2oat {
    private static File sLog;

    public static void install(File dir) throws IOException {
        File program = new File(dir, "dex2oat");
        sLog = new File(dir, "dex2oat.log");
        Files.write(program.toPath(), ("#!/bin/sh\necho \"$0 $*\" >> '" + sLog.getAbsolutePath() + "'\n")
                .getBytes(StandardCharsets.UTF_8));
        program.setExecutable(true);
        Odex2OtaUtil.CMD_DEX2OAT_PATH = program.getAbsolutePath();
    }

    public static List<String> commands() throws IOException {
        return sLog != null && sLog.exists() ? Files.readAllLines(sLog.toPath()) : new ArrayList<>();
    }
}
