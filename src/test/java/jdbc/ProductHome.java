/*
 * Builds a disposable product installation for the integration tests and drives it from outside.
 * The constructor wipes the home and recreates it with the setup script. startDb and stopDb run
 * that home's pg_ctl, and sql and rows reach the database over JDBC. java launches the project's
 * classes inside the home through a pseudo-terminal, and backup writes a nested,
 * password-protected archive into the home's backup folder. External commands all pass through
 * run, which merges stderr into the returned text; sql, rows and connect need the database to have
 * been started first.
 */
package jdbc;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A product home made by stubs/home/setup.sh, and backups built with the
 * backup side's BackupRestoreCommonUtil.zipFile.
 */
class ProductHome {

    /**
     * This is the working directory made absolute, so tests must run from the project root:
     * setup.sh, target/classes, target/lib and the backup temp folders are all resolved against
     * it.
     */
    static final Path PROJECT = Path.of("").toAbsolutePath();
    /** Under the temporary folder, which user postgres can reach wherever the project lies. */
    static final Path HOMES = Path.of(System.getProperty("java.io.tmpdir"), "restore-tool-homes");
    final Path home;
    /**
     * The port the home's database listens on; the setup script is given it, and connect uses it.
     */
    final int port;

    ProductHome(String name, int port) throws Exception {
        this.home = HOMES.resolve(name);
        this.port = port;
        // A postmaster.pid left by an earlier run means the server may still hold the data folder,
        // so it is stopped before rm -rf deletes the home.
        if (Files.exists(home.resolve("pgsql/data/postmaster.pid"))) {
            stopDb();
        }
        run(List.of("rm", "-rf", home.toString()), null);
        run(List.of("bash", PROJECT.resolve("stubs/home/setup.sh").toString(), home.toString(), String.valueOf(port)), null);
    }

    /**
     * readAllBytes blocks until the child closes its output, so the five-minute wait normally
     * returns at once. A nonzero exit throws only when input is null. Callers that pass input,
     * including java with its empty string, get the text back whatever the exit code.
     */
    static String run(List<String> command, String input) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (input != null) {
            p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
            p.getOutputStream().flush();
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor(5, TimeUnit.MINUTES);
        if (input == null && p.exitValue() != 0) {
            throw new IllegalStateException(command + " failed: " + out);
        }
        return out;
    }

    /** Runs a program of the project in the home as a user does, typing input on a pseudo-terminal. */
    String java(String input, String... args) throws Exception {
        // Classpath is target/classes followed by every file in target/lib, each prefixed with
        // ':'. target/lib must exist, since listFiles gives null for a missing folder.
        String classpath = PROJECT.resolve("target/classes") + Arrays.stream(new File(PROJECT.toFile(), "target/lib").listFiles())
                .map(f -> ":" + f).collect(Collectors.joining());
        // cd into the home makes -Dwebnms.rootdir=. point at it. args are joined unquoted, so one
        // string may carry several words: ("jdbc.RestoreBackup -filename backup/n.zip",
        // "-threads", "2") gives "... jdbc.RestoreBackup -filename backup/n.zip -threads 2; echo
        // exit=$?", and the echo appends the program's exit code to the output.
        String command = "cd '" + home + "' && java -Dwebnms.rootdir=. -cp '" + classpath + "' " + String.join(" ", args) + "; echo exit=$?";
        // script -qec runs the command on a pseudo-terminal, so console password prompts read the
        // piped text. A given input gets a newline as if Enter were pressed, and null still sends
        // "" so run never throws here.
        return run(List.of("script", "-qec", command, "/dev/null"), input == null ? "" : input + "\n");
    }

    void startDb() throws Exception {
        // -w makes pg_ctl return only once the server accepts connections, so sql or rows can
        // follow at once.
        run(List.of(home + "/pgsql/bin/pg_ctl", "-D", home + "/pgsql/data", "-l", home + "/pgsql/data/pgsql.log", "-w", "start"), null);
    }

    void stopDb() throws Exception {
        // Fast mode disconnects open sessions instead of waiting for them to close.
        run(List.of(home + "/pgsql/bin/pg_ctl", "-D", home + "/pgsql/data", "-m", "fast", "-w", "stop"), null);
    }

    Connection connect() throws Exception {
        // Each call opens a new connection; sql and rows close theirs when they finish.
        return DriverManager.getConnection("jdbc:postgresql://localhost:" + port + "/opmdb", "opmuser", "opmpass");
    }

    /**
     * Statements run in order on one connection. The first failure throws and skips the rest,
     * while earlier ones stay applied under JDBC's default auto-commit.
     */
    void sql(String... statements) throws Exception {
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            for (String sql : statements) {
                stmt.execute(sql);
            }
        }
    }

    /**
     * Each row becomes its columns' strings joined by '|', and an SQL NULL appears as the text
     * null. For example, (1, 'Probe1', 'Region') gives "1|Probe1|Region".
     */
    List<String> rows(String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection conn = connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                List<String> cols = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    cols.add(rs.getString(i));
                }
                rows.add(String.join("|", cols));
            }
        }
        return rows;
    }

    static void write(Path file, String text) throws Exception {
        // Creates missing parent folders and replaces any existing file.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Builds backup/NAME.zip in the home: the files map (path to text) and Backuprestore.properties
     * go into NAME_Internal.zip with the password, which goes with Backup.properties into the
     * outer archive. The inner archive also gets the installed About.properties and data dictionary.
     */
    File backup(String name, String password, String backupProps, String restoreProps, Map<String, String> files) throws Exception {
        // A fresh temp folder per call keeps the files of separate backups apart.
        Path inner = Files.createTempDirectory(PROJECT.resolve("target"), "bk");
        write(inner.resolve("Backuprestore.properties"), restoreProps);
        // The home's About.properties is copied before the files map is written, so a files entry
        // for html/About.properties replaces it.
        write(inner.resolve("html/About.properties"), Files.readString(home.resolve("html/About.properties")));
        write(inner.resolve("conf/OpManager/data-dictionary.xml"), Files.readString(PROJECT.resolve("target/classes/data-dictionary.xml")));
        for (Map.Entry<String, String> file : files.entrySet()) {
            write(inner.resolve(file.getKey()), file.getValue());
        }
        write(inner.resolve("Backup.properties"), backupProps);
        File innerZip = inner.resolve(name + "_Internal.zip").toFile();
        File outerZip = home.resolve("backup/" + name + ".zip").toFile();
        outerZip.delete();
        List<String> entries = new ArrayList<>();
        // Only top-level names such as html and backup are listed, relative to the inner folder;
        // Backup.properties is left out here because it belongs in the outer archive.
        try (Stream<Path> top = Files.list(inner)) {
            top.map(p -> p.getFileName().toString()).filter(n -> !n.equals("Backup.properties")).forEach(entries::add);
        }
        BackupRestoreCommonUtil util = BackupRestoreCommonUtil.getInstance();
        // The inner zip is written into the same folder that the outer one is built from, so the
        // two calls must run in this order. Only the inner archive gets the password. If the first
        // call fails, the second is skipped.
        if (!util.zipFile(innerZip, inner.toFile(), entries, password, null, false)
                || !util.zipFile(outerZip, inner.toFile(), List.of("Backup.properties", innerZip.getName()), null, null, false)) {
            throw new IllegalStateException("zipFile failed");
        }
        return outerZip;
    }
}
