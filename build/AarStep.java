// Build step run by exec-maven-plugin in generate-sources (see pom.xml):
// unpacks each AAR copied to target/aar-files, puts its class files into target/classes,
// then runs aapt once over the app's res and every AAR's res to make R classes and target/resources.ap_.
// Arguments: the aapt command, the framework-res.apk to link against.

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Builds Android resources and classes from AAR libraries before compilation: each AAR under
 * target/aar-files is unpacked to target/aar/<name>, and the class files of its jars are merged
 * into target/classes. One aapt call then links the app's res with every non-empty AAR res
 * directory, writing R sources and target/resources.ap_.
 */
public class AarStep {

    public static void main(String[] args) throws Exception {
        String aapt = args[0];
        String framework = args[1];
        Path target = Paths.get("target");
        Path copies = target.resolve("aar-files");
        Path unpacked = target.resolve("aar");
        Path classes = target.resolve("classes");
        Path gen = target.resolve("generated-sources/aapt");
        // Only the unpacked directory is wiped, so AARs from an earlier run leave no stale res
        // directories. target/classes is not cleared, so class files extracted earlier stay.
        deleteTree(unpacked);
        Files.createDirectories(classes);
        Files.createDirectories(gen);

        List<Path> aars = new ArrayList<>();
        if (Files.isDirectory(copies)) {
            try (DirectoryStream<Path> s = Files.newDirectoryStream(copies, "*.aar")) {
                for (Path p : s) aars.add(p);
            }
        }
        // Sorting fixes the order of the -S arguments, and so the order in which aapt scans them,
        // no matter how the directory listing happens to be ordered.
        Collections.sort(aars);
        List<String> resDirs = new ArrayList<>();
        // A TreeSet drops duplicate package names and keeps them sorted, so the --extra-packages
        // value is the same from one run to the next.
        Set<String> packages = new TreeSet<>();
        for (Path aar : aars) {
            // Only a trailing ".aar" is removed, so "lib-1.0.aar" unpacks into target/aar/lib-1.0.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path dir = unpacked.resolve(name);
            unzip(aar, dir);
            for (Path jar : jarsOf(dir)) unzipClasses(jar, classes);
            // The copied AAR is deleted once its classes are out, so a later run only processes
            // AARs that have been copied in again.
            Files.delete(aar);
            Path res = dir.resolve("res");
            Path rtxt = dir.resolve("R.txt");
            boolean hasRes = false;
            if (Files.isDirectory(res)) {
                // A res directory counts only if it has at least one entry, so an empty res is
                // never passed to aapt as -S.
                try (var list = Files.list(res)) { hasRes = list.findAny().isPresent(); }
            }
            if (hasRes) resDirs.add(res.toString());
            // A package name is needed only when the AAR has resources or a non-empty R.txt. An
            // AAR whose manifest is missing or has no package attribute adds no package.
            if (hasRes || (Files.exists(rtxt) && Files.size(rtxt) > 0)) {
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                if (pkg != null) packages.add(pkg);
            }
        }

        // The app's own resources are also read through R classes of other packages its sources name.
        packages.add("com.ads.mediation.impl");
        packages.add("com.lyb.c1");

        // -f overwrites existing outputs and -m puts the generated R.java under package
        // directories in the -J directory. --auto-add-overlay lets the later -S directories add
        // resources that src/main/res lacks. The app's own res comes first, ahead of the AAR
        // directories.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        cmd.addAll(List.of("-I", framework, "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        // Names are joined with ':', for example {"a.b","c.d"} becomes "a.b:c.d". aapt writes an R
        // class for each of these packages with the same resource ids.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        // inheritIO sends aapt's output to the build log. A non-zero exit code is turned into an
        // exception so that the build step fails.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
    }

    static List<Path> jarsOf(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (DirectoryStream<Path> s = Files.newDirectoryStream(libs, "*.jar")) {
                for (Path p : s) jars.add(p);
            }
        }
        return jars;
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Takes the first package="..." found anywhere in the manifest text, allowing spaces
        // around '=', so `package = "x.y"` gives "x.y".
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Each entry name is resolved against dest and normalized. An entry such as "../x"
                // lands outside dest and is skipped at the next check.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Parent directories are created for each file because an archive may list no
                // directory entries.
                Files.createDirectories(out.getParent());
                // Copying from a ZipInputStream reads only the current entry, so the loop then
                // continues with the next entry.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Only .class entries are kept and their package paths are preserved, so
                // "a/b/C.class" becomes target/classes/a/b/C.class.
                if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse order puts each child before its parent, so a directory is already empty
            // when its turn comes. File.delete reports failure only by returning false, and that
            // result is ignored here.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
