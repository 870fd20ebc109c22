// Stand-in for the host product's archive toolkit: runs the 7z command (p7zip) to compress, extract and inspect.
package com.zoho.toolkit.commons.archive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class SevenZipArchiver {

    public void compress(SevenZipCompress c) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of("7z", "a", "-t7z", c.archive.toAbsolutePath().toString()));
        if (c.level == SevenZipCompress.Level.Store) {
            cmd.add("-mx0");
        }
        if (c.password != null) {
            cmd.add("-p" + new String(c.password));
            cmd.add("-mhe=on");
        }
        for (String x : c.excludes) {
            cmd.add("-xr!" + x);
        }
        for (String e : c.entries) {
            if (Files.exists(c.baseDir.resolve(e))) {
                cmd.add(e);
            }
        }
        run(cmd, c.baseDir);
    }

    public void extract(SevenZipExtract x) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of("7z", "x", "-y", "-o" + x.destination.toAbsolutePath(),
                "-p" + x.password, x.archive.toAbsolutePath().toString()));
        for (String e : x.entries) {
            cmd.add(e);
            cmd.add(e + "/*");
        }
        run(cmd, null);
    }

    public boolean isEncrypted(Path archive) throws IOException, InterruptedException {
        try {
            return run(List.of("7z", "l", "-slt", "-p", archive.toAbsolutePath().toString()), null).contains("Encrypted = +");
        } catch (IOException e) {
            if (e.getMessage().contains("password")) {
                return true;
            }
            throw e;
        }
    }

    // stdin is closed at once so 7z can never wait for a password.
    private static String run(List<String> cmd, Path dir) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).directory(dir == null ? null : dir.toFile()).redirectErrorStream(true).start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        int rc = p.waitFor();
        if (rc != 0) {
            throw new IOException("7z exited with " + rc + ": " + out);
        }
        return out;
    }
}
