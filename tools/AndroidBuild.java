/*
 * Build helper that Maven runs (exec-maven-plugin, generate-sources) as `java tools/AndroidBuild.java <basedir>`.
 * It unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to target/classes,
 * their resources to target/aar-res, rewritten where Debian's aapt (v1) cannot read them. It then links the app's
 * and the libraries' resources against Debian's framework-res.apk into target/resources.ap_ and R.java, and
 * tells Robolectric where the result is (com/android/tools/test_config.properties on the test class path).
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AndroidBuild {
    /**
     * Group 1 is the macro name and group 2 its body; the body may not contain '<', so a macro
     * whose value holds markup is not matched and stays in the file.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");

    public static void main(String[] args) throws Exception {
        // The basedir is required as the only argument; every path below is made absolute from it,
        // so the config written at the end holds absolute paths.
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path libRes = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");
        Path apk = target.resolve("resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        List<Path> aars;
        // Sorting fixes the order of the AARs, which sets the order of their -S folders and which
        // jar's class wins when two write the same file into target/classes.
        try (Stream<Path> s = Files.list(target.resolve("aar"))) {
            aars = s.sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // For example core.aar becomes core, and its resources land in
            // target/aar-res/core/res/.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path res = libRes.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) {
                        continue;
                    }
                    // Both classes.jar and jars directly under libs/ are expanded into
                    // target/classes, alongside the app's own compiled classes.
                    if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                        unzip(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/") && !n.matches("res/[^/]*-v3\\d[^/]*/.*")) {
                        // Folders for API 30 and later name attributes that the API 29 framework lacks.
                        copy(zip.getInputStream(e), res.resolve(n));
                    } else if (n.equals("AndroidManifest.xml") && zip.getEntry("R.txt").getSize() > 0) {
                        // Only AARs with a non-empty R.txt add their package to --extra-packages,
                        // so aapt also writes an R class for them; an AAR without an R.txt entry
                        // makes getEntry return null and this line throw.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(new String(zip.getInputStream(e).readAllBytes()));
                        // The result of find() is not checked; a manifest without a package
                        // attribute makes group(1) throw.
                        m.find();
                        packages.add(m.group(1));
                    }
                }
            }
            // With AARs a, material-x and b, resDirs becomes [material-x, a, b], since material is
            // inserted at the front and the others are appended.
            if (Files.isDirectory(res.resolve("res"))) {
                // The app's resources come first, then material's: the first -S wins where two define one thing.
                resDirs.add(name.startsWith("material-") ? 0 : resDirs.size(), res.resolve("res"));
            }
        }
        // The rewrite must finish before aapt runs, because aapt reads these folders in place.
        rewriteResources(libRes);

        // -m writes R.java into package folders under -J, and --auto-add-overlay lets the later -S
        // folders add resources the earlier ones lack instead of failing.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", apk.toString(), "-A", base.resolve("src/main/assets").toString(),
                "-0", "dat", // the app's asset stays uncompressed, so that AssetManager.openFd can open it
                "--extra-packages", String.join(":", packages),
                "-S", base.resolve("src/main/res").toString()));
        for (Path dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir.toString());
        }
        Files.createDirectories(gen);
        // inheritIO sends aapt's output to Maven's log; a non-zero exit throws, so main fails and
        // the build stops before a stale R.java or config is used.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // androidx.core reads ColorStateListItem_android_lStar, which only exists when linking against API 31+.
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path r : s.filter(p -> p.toString().endsWith("R.java")).collect(Collectors.toList())) {
                // Right after each ColorStateListItem_lStar field this adds an alias with the same
                // value; an R.java without that field is written back unchanged.
                String text = Files.readString(r).replaceAll("(\n\\s*public static final int ColorStateListItem_lStar = \\d+;)",
                        "$1\n        public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;");
                Files.writeString(r, text);
            }
        }
        // Writing under test-classes puts the file on the test class path, where Robolectric looks
        // for it.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest=" + manifest
                + "\nandroid_custom_package=br.com.solvafen.bloqueiachip\n");
    }

    /** Rewrites the unpacked library resources into the forms that aapt v1 accepts. */
    static void rewriteResources(Path libRes) throws IOException {
        // Two passes are needed: the first gathers macros from every XML file, so a use in one
        // file can name a macro defined in another.
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(libRes)) {
            xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        Map<String, String> macros = new HashMap<>();
        for (Path p : xmls) {
            Matcher m = MACRO.matcher(Files.readString(p));
            while (m.find()) {
                // If two files define the same macro name, the file walked last wins.
                macros.put(m.group(1), m.group(2).trim());
            }
        }
        for (Path p : xmls) {
            // Definitions are removed first so that aapt never sees a macro element.
            String text = MACRO.matcher(Files.readString(p)).replaceAll("");
            Matcher use = Pattern.compile("@macro/([\\w.]+)").matcher(text);
            // quoteReplacement keeps $ and \ in a value literal; a use whose name was never
            // defined gets null from the map and throws.
            text = use.replaceAll(m -> Matcher.quoteReplacement(macros.get(m.group(1))));
            // These turn id elements into id items, drop format from redeclared android:
            // attributes, and turn percent dimensions into fraction items, so that 50% in a dimen
            // named x becomes a fraction item x holding 50%; lStar declarations are removed.
            text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                    .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                            "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>")
                    .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
            // Outside values folders, such as layouts, @id references become @+id so that aapt
            // creates ids that no values file declares.
            if (!p.getParent().getFileName().toString().startsWith("values")) {
                text = text.replace("=\"@id/", "=\"@+id/");
            }
            Files.writeString(p, text);
        }
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.isDirectory()) {
                    // copy reads only the current entry, because ZipInputStream reports end of
                    // stream at the entry's end; copy does not close the stream, so the loop can
                    // go on to the next entry.
                    copy(zip, dir.resolve(e.getName()));
                }
            }
        }
    }

    static void copy(InputStream in, Path to) throws IOException {
        // Parent folders are created as needed; the whole entry is read into memory and overwrites
        // any file already at that path.
        Files.createDirectories(to.getParent());
        Files.write(to, in.readAllBytes());
    }
}
