// Build step run by Maven (antrun, generate-sources): does what the Android Gradle plugin would do for this Maven build.
// 1. Puts each AAR's classes (classes.jar, libs/*.jar) into target/classes; newer versions first, first copy wins.
// 2. Runs Debian's aapt over src/main/res and every AAR's res: R.java for the app and each library package, and the
//    resource package target/resources.ap_ that Robolectric loads.
// 3. Writes BuildConfig.java and com/android/tools/test_config.properties (Robolectric finds the resources through it).
// 4. Makes the stand-in servers' TLS certificate target/stub-tls.p12 (stubs/servers/standin/StubTls.java loads it)
//    once, before any test JVM starts.
// Arguments: basedir buildDir versionName versionCode
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidPrep {
    static final String APP = "com.lorsaro.tazaprayer";

    public static void main(String[] args) throws Exception {
        // args[0] is the project directory and args[1] the build output directory; args[2] and
        // args[3] are read only when BuildConfig is written, after aapt has run.
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        Path classes = target.resolve("classes"), aarRes = target.resolve("aar-res"), gen = target.resolve("generated-sources/r");
        Files.createDirectories(classes);
        List<Path> aars = new ArrayList<>();
        // Files.newDirectoryStream throws when target/aar does not exist, so the AARs must already
        // be copied there; an empty folder simply gives no AAR classes or res.
        try (DirectoryStream<Path> s = Files.newDirectoryStream(target.resolve("aar"), "*.aar")) { s.forEach(aars::add); }
        // Newest first, so with unpackJar skipping existing files, the newest copy of a class
        // stays. Example: core-1.13.1.aar sorts before core-1.9.0.aar because 13 and 9 compare as
        // numbers. The key is the version alone, so different libraries are interleaved by their
        // version numbers.
        aars.sort(Comparator.comparing((Path p) -> version(p.getFileName().toString()), AndroidPrep::compareVersions).reversed());
        // A TreeSet drops duplicate package names and gives --extra-packages a stable, sorted
        // order.
        Set<String> packages = new TreeSet<>();
        List<String> resDirs = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path resOut = aarRes.resolve(name);
            boolean hasRes = false;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Any jar under libs/, nested folders included, is unpacked like classes.jar.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unpackJar(zip.getInputStream(e), classes);
                    } else if (n.equals("AndroidManifest.xml")) {
                        // Only the first package attribute in the raw manifest text is taken; a
                        // manifest without one adds nothing.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) packages.add(m.group(1));
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        // The second path part is the resource folder, e.g.
                        // res/values-v31/values.xml gives values-v31. Folders qualified v31 to v99
                        // are dropped below, so values-v31 is skipped while values-v30 stays.
                        String folder = n.split("/")[1];
                        // Glance's own v31+ layouts stay: it looks their ids up on SDK 35.
                        if (Pattern.compile("-v(3[1-9]|[4-9]\\d)\\b").matcher(folder).find()
                            && !(name.startsWith("glance-appwidget") && folder.startsWith("layout-"))) continue;
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (n.endsWith(".xml")) {
                            // Every XML file gets two text rewrites: an empty attr element named
                            // android:lStar is removed, and an id element becomes an item element
                            // of type id with the same name. Files that are not XML, such as PNGs,
                            // are written byte for byte.
                            String xml = new String(data, "UTF-8")
                                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                            data = xml.getBytes("UTF-8");
                        }
                        // n keeps its res/ prefix, so files land in aar-res, in a folder named
                        // after the AAR, under res; that is the folder added as an -S directory
                        // below.
                        Path out = resOut.resolve(n);
                        Files.createDirectories(out.getParent());
                        Files.write(out, data);
                        hasRes = true;
                    }
                }
            }
            // An AAR that contributed no res file adds no -S directory.
            if (hasRes) resDirs.add(resOut.resolve("res").toString());
        }
        // The app's own R class comes from the manifest passed with -M, so its package is not
        // repeated among the extra packages.
        packages.remove(APP);
        Files.createDirectories(gen);
        // -m writes R.java under package folders in the -J directory, and --auto-add-overlay lets
        // later -S folders add resources the earlier ones lack. The app's res comes first, then
        // the AAR folders in the newest-first order above.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-S", base.resolve("src/main/res").toString()));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString(),
            "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
            "--extra-packages", String.join(":", packages)));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // A failing aapt stops the build before BuildConfig, the test config or the certificate
        // are written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Files.writeString does not create parent folders, so this relies on aapt -m having made
        // the app's package folder under gen.
        Path buildConfig = gen.resolve(APP.replace('.', '/')).resolve("BuildConfig.java");
        // args[3] is pasted in as a Java int literal and args[2] inside a string literal, e.g.
        // versionCode 42 gives VERSION_CODE = 42; a versionCode that is not a valid int literal
        // makes the generated class fail to compile.
        Files.writeString(buildConfig, "package " + APP + ";\n\npublic final class BuildConfig {\n"
            + "  public static final boolean DEBUG = true;\n"
            + "  public static final String APPLICATION_ID = \"" + APP + "\";\n"
            + "  public static final String BUILD_TYPE = \"debug\";\n"
            + "  public static final int VERSION_CODE = " + args[3] + ";\n"
            + "  public static final String VERSION_NAME = \"" + args[2] + "\";\n}\n");

        // Written under test-classes so the file is on the test classpath at
        // com/android/tools/test_config.properties.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
            + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
            + "android_custom_package=" + APP + "\n");

        Path store = target.resolve("stub-tls.p12");
        // The keystore is made once per build directory; later runs keep the existing one until
        // the directory is cleaned.
        if (Files.exists(store)) return;
        // keytool is taken from the JDK running this step.
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit")
            .inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }

    /**
     * normalize and startsWith drop any entry whose path would leave classes, such as one starting
     * with ../, and an existing file is left alone, so the first AAR unpacked wins. Files.copy
     * reads the ZipInputStream only to the end of the current entry.
     */
    static void unpackJar(InputStream in, Path classes) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = classes.resolve(e.getName()).normalize();
            if (!out.startsWith(classes) || Files.exists(out)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(jar, out);
        }
    }

    /**
     * Takes the text after the first hyphen that is followed by a digit, e.g. core-ktx-1.13.1.aar
     * gives 1.13.1; a name without one gets 0 and sorts with the oldest.
     */
    static String version(String file) {
        Matcher m = Pattern.compile("-(\\d[\\w.\\-]*)\\.aar$").matcher(file);
        return m.find() ? m.group(1) : "0";
    }

    /**
     * Parts split on dots and hyphens are compared in turn, with a missing part counting as 0. Two
     * all-digit parts compare as numbers and anything else as strings, so 1.10 is above 1.9, while
     * 1.0.0-alpha01 sorts above 1.0.0 because alpha01 is compared as text with 0.
     */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[.\\-]"), y = b.split("[.\\-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }
}
