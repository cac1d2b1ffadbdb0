// Build step that Gradle's Android plugin would do: puts the AARs' classes on the class path,
// makes the R classes and the resource file with Debian's aapt, writes BuildConfig and
// Robolectric's test_config.properties. Run by exec-maven-plugin; JDK only.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Main's steps depend on each other in order: unpacking collects resource dirs and packages for
 * aapt, aapt writes R sources into generated-r, BuildConfig is added beside them, javac compiles
 * that whole tree into target/classes, and the test config finally points at the resources.ap_
 * that aapt wrote.
 */
public class AndroidBuild {
    static final Path TARGET = Paths.get("target");

    public static void main(String[] args) throws Exception {
        Path classes = TARGET.resolve("classes"), testClasses = TARGET.resolve("test-classes");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);
        // An AAR counts as main when its file name also appears in aars/main; its classes go to
        // target/classes and its manifest and resources join the aapt run, while every other AAR
        // in aars/all only adds classes to test-classes.
        Set<String> mainAars = names(TARGET.resolve("aars/main"));
        List<Path> resDirs = new ArrayList<>();
        // A TreeSet keeps the package names unique and sorted, so the --extra-packages value is
        // the same on every run.
        Set<String> packages = new TreeSet<>();
        for (Path aar : list(TARGET.resolve("aars/all"))) {
            boolean main = mainAars.contains(aar.getFileName().toString());
            unpack(aar, main ? classes : testClasses, main ? resDirs : null, packages);
        }
        Path rDir = TARGET.resolve("generated-r");
        // Clearing first matters because javac below compiles every .java file under this tree,
        // including any left from an earlier run.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", rDir.toString(), "-F", TARGET.resolve("resources.ap_").toString(), "-0", "m4a",
                "--extra-packages", String.join(":", packages)));
        if (Files.isDirectory(Paths.get("src/main/res"))) aapt.addAll(List.of("-S", "src/main/res"));
        // The app's own res dir is passed first, then the AAR resource dirs in sorted file-name
        // order.
        for (Path res : resDirs) aapt.addAll(List.of("-S", res.toString()));
        if (Files.isDirectory(Paths.get("src/main/assets"))) aapt.addAll(List.of("-A", "src/main/assets"));
        run(aapt);
        Path buildConfig = rDir.resolve("com/quadelia/world/BuildConfig.java");
        Files.createDirectories(buildConfig.getParent());
        // The first program argument becomes the base URL constant; with no arguments this throws
        // only after aapt has already run.
        Files.writeString(buildConfig, "package com.quadelia.world;\n\npublic final class BuildConfig {\n"
                + "    public static final String NATIVE_CLOUD_BASE_URL = \"" + args[0] + "\";\n}\n");
        List<String> javac = new ArrayList<>(List.of("javac", "-nowarn", "-d", classes.toString()));
        try (Stream<Path> s = Files.walk(rDir)) {
            s.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        run(javac);
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Absolute paths let the test runner find both files whatever its working directory is.
        Files.writeString(config, "android_resource_apk=" + TARGET.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_custom_package=com.quadelia.world\n");
    }

    static void unpack(Path aar, Path classes, List<Path> resDirs, Set<String> packages) throws IOException {
        // For example, core-1.0.aar unpacks its resources under target/aar-res/core-1.0/res.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path res = TARGET.resolve("aar-res").resolve(name).resolve("res");
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                // Class jars are copied for every AAR; manifests and resources are read only for
                // main AARs, which is what a non-null resDirs marks.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unzipClasses(in, classes); }
                } else if (resDirs != null && n.equals("AndroidManifest.xml")) {
                    String manifest = new String(zip.getInputStream(e).readAllBytes());
                    // Only the first package attribute found in the manifest text is used.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (m.find()) packages.add(m.group(1));
                } else if (resDirs != null && n.startsWith("res/") && !e.isDirectory() && !newerThanAapt(n)) {
                    Path out = res.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only values files are rewritten; other resources are copied byte for byte.
                    if (n.startsWith("res/values")) data = forAapt1(new String(data)).getBytes();
                    Files.write(out, data);
                    hasRes = true;
                }
            }
        }
        // A directory is passed to aapt only if at least one resource file was written into it.
        if (hasRes) resDirs.add(res);
    }

    // aapt 1 (Android 10) knows no API level past 29 and no lStar attribute.
    static boolean newerThanAapt(String entry) {
        // For example, res/values-v31/values.xml gives 31 and is skipped,
        // res/drawable-night-v21/a.xml gives 21 and is kept, and res/values/values.xml has no
        // version and is kept.
        Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)[^/]*/").matcher(entry);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    static String forAapt1(String xml) {
        // Turns a short id declaration such as <id name="foo"/> into <item name="foo" type="id"/>,
        // then drops empty lStar attribute declarations.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    static void unzipClasses(InputStream jar, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            // && binds tighter than ||, so the skipped entries are directories and those META-INF
            // entries that are neither under META-INF/services/ nor end in .kotlin_module.
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/") && !e.getName().endsWith(".kotlin_module")) continue;
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // With REPLACE_EXISTING the last jar to hold a path wins; AARs are visited in sorted
            // name order, so a later name overwrites an earlier one.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory gives an empty list, so with no aars/main every AAR is treated as
        // test-only.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static Set<String> names(Path dir) throws IOException {
        return list(dir).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static void run(List<String> command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        // The message names just the first two words of the command, for example failed: aapt
        // package.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + command.get(0) + " " + command.get(1));
    }
}
