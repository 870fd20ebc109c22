package jdbc;

import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts and stops the PostgreSQL bundled in the product home (pgsql/bin/pg_ctl, data in
 * pgsql/data), on the port of the database URL. A relative NMS_HOME is taken from webnms.rootdir.
 * Usage: java jdbc.CreateWebNmsDB NMS_HOME home URL url CREATE_DB false EXIT true
 */
public class CreateWebNmsDB {

    public static boolean isDemonstarted = false;
    private static String home = ".";

    public static void main(String[] args) throws Exception {
        List<String> list = Arrays.asList(args);
        File nmsHome = new File(list.get(list.indexOf("NMS_HOME") + 1));
        home = (nmsHome.isAbsolute() ? nmsHome : new File(PureUtils.rootDir, nmsHome.getPath())).getCanonicalPath();
        Matcher port = Pattern.compile(":(\\d+)/").matcher(list.get(list.indexOf("URL") + 1));
        port.find();
        isDemonstarted = pgCtl("-l", home + "/pgsql/data/pgsql.log", "-o", "-p " + port.group(1), "-w", "start") == 0;
        if (list.contains("EXIT") && Boolean.parseBoolean(list.get(list.indexOf("EXIT") + 1))) {
            System.exit(isDemonstarted ? 0 : 1);
        }
    }

    public static void stopPgsqld() throws Exception {
        if (pgCtl("-m", "fast", "-w", "stop") != 0) {
            throw new Exception("pg_ctl stop failed");
        }
        isDemonstarted = false;
    }

    private static int pgCtl(String... args) throws Exception {
        List<String> command = new java.util.ArrayList<>(Arrays.asList(home + "/pgsql/bin/pg_ctl", "-D", home + "/pgsql/data"));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }
}
