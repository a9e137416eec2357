/*
 * Prepares Android inputs for a Maven build in one pass through main. AARs are unpacked and
 * patched first, because their res directories and packages become part of the aapt command. Then
 * aapt runs, and then the Robolectric properties are written. fixResForAaptV1 rewrites resource
 * XML and hands files with inline resources to extractInlineResources, which saves through write;
 * unzip and deleteTree do the unpacking. A per-AAR .unpacked stamp, the newest input modification
 * time and the saved aapt command line together decide which steps can be skipped.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Android build step for Maven, run by exec-maven-plugin in generate-sources as
 * {@code java src/build/PrepareAndroid.java <basedir> <buildDir> <aapt> <framework-res.apk> [package...]};
 * each package named last gets an R class of the app's resources too.
 * Input: the AARs that maven-dependency-plugin:copy-dependencies put into buildDir/aar/SCOPE/NAME.aar.
 * 1. unzips each AAR into buildDir/aar-x/NAME (once per AAR change) and makes its res/ acceptable to aapt v1;
 * 2. unzips its classes.jar and libs/*.jar into buildDir/classes (buildDir/test-classes for test scope),
 *    which Maven already has on the compile and test class paths;
 * 3. runs aapt v1: R.java for the app and every AAR package into buildDir/generated-sources/r, and
 *    buildDir/resources.ap_ (binary manifest + resources + assets) that Robolectric loads;
 * 4. writes buildDir/test-classes/com/android/tools/test_config.properties for Robolectric.
 */
public class PrepareAndroid {
    /**
     * Namespace of inline-resource markup; a file mentioning it goes through
     * extractInlineResources, and its xmlns declaration is kept out of the extracted files.
     */
    static final String AAPT_NS = "http://schemas.android.com/aapt";

    /**
     * Fewer than four arguments fail at once with an index error, before any file is touched.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), build = Paths.get(args[1]);
        String aapt = args[2], frameworkRes = args[3];
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // packages is a mutable copy because package names from AARs are appended below; resDirs
        // keeps the order in which the -S options are passed.
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>(List.of(args).subList(4, args.length));
        resDirs.add(base.resolve("src/main/res").toString());

        // newest tracks the latest input modification time; reading it throws if the app manifest
        // is missing.
        long newest = Files.getLastModifiedTime(manifest).toMillis();
        // Depth 2 reaches aar/SCOPE/NAME.aar. Sorting fixes the order of -S and --extra-packages,
        // so the command line, and with it the aapt-command.txt comparison, stays the same between
        // runs.
        if (Files.isDirectory(build.resolve("aar"))) try (Stream<Path> aars = Files.walk(build.resolve("aar"), 2)) {
            for (Path aar : aars.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
                // An AAR under aar/test only adds classes to test-classes; it gets no res
                // directory and no R class.
                boolean test = aar.getParent().getFileName().toString().equals("test");
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path dir = build.resolve("aar-x").resolve(name), stamp = dir.resolve(".unpacked");
                // classes.jar stays at index 0, which the R check below relies on; libs jars are
                // only listed when the AAR is unpacked again.
                List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
                // Redo the unpacking when the stamp is missing or older than the AAR, e.g. after
                // the AAR file was replaced.
                if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
                    // Clearing first keeps files that a replaced AAR no longer has from lingering
                    // in aar-x.
                    deleteTree(dir);
                    unzip(aar, dir);
                    if (Files.isDirectory(dir.resolve("res"))) fixResForAaptV1(dir.resolve("res"));
                    if (Files.isDirectory(dir.resolve("libs")))
                        try (Stream<Path> l = Files.list(dir.resolve("libs"))) { l.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
                    // A missing classes.jar is skipped; a later jar overwrites same-named classes
                    // from an earlier one.
                    for (Path jar : jars) if (Files.exists(jar)) unzip(jar, build.resolve(test ? "test-classes" : "classes"));
                    // The stamp is created only after fixing and extracting succeed, so a failed
                    // run leaves no stamp and the AAR is unpacked again next time.
                    Files.createFile(stamp);
                }
                // A fresh stamp is newer than resources.ap_, which forces aapt to run again after
                // any re-unpack.
                newest = Math.max(newest, Files.getLastModifiedTime(stamp).toMillis());
                if (test) continue;
                // The first package="…" in the AAR manifest names its R class; an AAR without
                // AndroidManifest.xml makes readString throw.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                String pkg = m.find() ? m.group(1) : null;
                boolean hasRes = Files.isDirectory(dir.resolve("res"));
                if (hasRes) resDirs.add(dir.resolve("res").toString());
                // an R class for every AAR package that has resources or whose code reads its R
                if (pkg != null && (hasRes || mentions(jars.get(0), pkg.replace('.', '/') + "/R$"))) packages.add(pkg);
            }
        }

        Path rDir = build.resolve("generated-sources/r"), apk = build.resolve("resources.ap_");
        Path assets = base.resolve("src/main/assets");
        // Every file and directory under app res, assets and src/build counts toward newest, so
        // editing this script also forces a new aapt run.
        for (Path in : List.of(base.resolve("src/main/res"), assets, base.resolve("src/build")))
            if (Files.exists(in)) try (Stream<Path> s = Files.walk(in)) {
                for (Path p : s.collect(Collectors.toList())) newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
            }
        // -J names the R.java output directory and -F the packaged resource file, whose path also
        // goes into the properties written at the end.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes, "-J", rDir.toString(), "-F", apk.toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }   // first wins: app res, then AARs
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // aapt takes the extra packages as one colon-separated list, e.g. a.b:c.d.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        // The joined command is the fingerprint stored in aapt-command.txt.
        String line = String.join(" ", cmd);
        Path lastCmd = build.resolve("aapt-command.txt");
        // aapt is skipped only when resources.ap_ is newer than every input and the command is
        // unchanged; adding an AAR changes the -S list and so the line, which forces a run even
        // when timestamps are old.
        if (Files.exists(apk) && Files.getLastModifiedTime(apk).toMillis() > newest
                && Files.exists(lastCmd) && Files.readString(lastCmd).equals(line)) {
            System.out.println("[android] resources up to date");   // keeps R.java unchanged: no recompile
        } else {
            // Emptying rDir removes R.java files of packages that are no longer requested.
            deleteTree(rDir);
            Files.createDirectories(rDir);
            // The old command is removed before running, so an interrupted or failed run is never
            // taken as up to date.
            Files.deleteIfExists(lastCmd);
            System.out.println("[android] " + line);
            int rc;
            // An IOException here means the process could not be started at all.
            try { rc = new ProcessBuilder(cmd).inheritIO().start().waitFor(); }
            catch (IOException e) { throw new IllegalStateException("no aapt: apt-get install -y aapt android-framework-res", e); }
            // A partial resources.ap_ is deleted so its timestamp can't satisfy the up-to-date
            // check next time.
            if (rc != 0) { Files.deleteIfExists(apk); throw new IllegalStateException("aapt failed with exit code " + rc); }
            // Recorded only after aapt succeeded.
            Files.writeString(lastCmd, line);
        }

        // The app manifest must carry a package attribute: find()'s result is not checked, so
        // without one group(1) throws IllegalStateException.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        m.find();
        Path props = build.resolve("test-classes/com/android/tools/test_config.properties");
        String text = "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + m.group(1) + "\n";
        Files.createDirectories(props.getParent());
        // Rewriting only on a change keeps the file's modification time when its content is the
        // same.
        if (!Files.exists(props) || !Files.readString(props).equals(text)) Files.writeString(props, text);
    }

    /**
     * Scans each entry's bytes for text. ISO-8859-1 maps each byte to one char, so every entry
     * decodes and ASCII text such as a/b/R$ is found. A match must lie within one entry, and a
     * missing jar gives false.
     */
    static boolean mentions(Path jar, String text) throws IOException {
        if (!Files.exists(jar)) return false;
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                if (new String(in.readAllBytes(), java.nio.charset.StandardCharsets.ISO_8859_1).contains(text)) return true;
        }
        return false;
    }

    /** aapt2-only syntax found in AARs, rewritten into what aapt v1 takes. */
    static void fixResForAaptV1(Path res) throws Exception {
        // A TreeSet drops duplicates and sorts, so aapt1_ids.xml comes out the same for the same
        // input.
        Set<String> ids = new TreeSet<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : files) {
            String xml = Files.readString(f), orig = xml;
            // Any directory starting with values, such as values-v21, holds resource tables rather
            // than layouts or drawables.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // <id name="x"/> shorthand -> <item type="id" name="x"/>
                xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // a format on an android: attr inside <declare-styleable> redefines it for aapt v1
                xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                // Same rewrite for the other attribute order.
                xml = xml.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
            } else {
                // Collects ids created with @+id in layouts, drawables and other non-values files,
                // e.g. @+id/title adds title.
                Matcher m = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)").matcher(xml);
                while (m.find()) ids.add(m.group(1));
                // Files with inline resources are rewritten through the DOM instead; their ids
                // were already gathered from the text.
                if (xml.contains(AAPT_NS)) { extractInlineResources(f); continue; }
            }
            // Files are written back only when a rewrite changed them.
            if (!xml.equals(orig)) Files.writeString(f, xml);
        }
        // aapt v1 does not see @+id declared further down a file: declare every id up front
        if (!ids.isEmpty()) {
            // An AAR's res may lack a values directory.
            Files.createDirectories(res.resolve("values"));
            Files.writeString(res.resolve("values/aapt1_ids.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                    + ids.stream().map(i -> "  <item type=\"id\" name=\"" + i + "\"/>\n").collect(Collectors.joining()) + "</resources>\n");
        }
    }

    /** <aapt:attr name="android:x"><child/></aapt:attr> -> own file NAME__N.xml + android:x="@type/NAME__N", as aapt2 does. */
    static void extractInlineResources(Path f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS and for looking up the prefix
        // of the replaced attribute.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(f.toFile());
        // The resource type is the directory name without qualifiers, e.g. drawable-v24 gives
        // drawable; with stem ic_x the first extracted file is ic_x__0.xml, referenced as
        // @drawable/ic_x__0.
        String type = f.getParent().getFileName().toString().replaceFirst("-.*", "");
        String stem = f.getFileName().toString().replaceFirst("\\.xml$", "");
        // The NodeList is live, so each removal below shortens it, and the loop ends when no
        // aapt:attr is left.
        NodeList list = doc.getElementsByTagNameNS(AAPT_NS, "attr");
        int n = 0;
        while (list.getLength() > 0) {
            // An inner aapt:attr comes after its outer one in document order, so it is replaced
            // first and its reference is copied into the outer extraction.
            Element attr = (Element) list.item(list.getLength() - 1);   // innermost/last first
            Element child = null;
            // The first element child is the inline resource; text and whitespace nodes are
            // skipped.
            for (Node c = attr.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) { child = (Element) c; break; }
            String name = stem + "__" + n++;
            Document out = dbf.newDocumentBuilder().newDocument();
            Element root = (Element) out.importNode(child, true);
            out.appendChild(root);
            // carry the namespace declarations of the enclosing document
            NamedNodeMap top = doc.getDocumentElement().getAttributes();
            // Only xmlns declarations are copied, since the extracted root no longer sits under
            // the original root that declared them.
            for (int i = 0; i < top.getLength(); i++) {
                Attr a = (Attr) top.item(i);
                if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()) && !AAPT_NS.equals(a.getValue()))
                    root.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
            }
            write(out, f.resolveSibling(name + ".xml"));
            String qn = attr.getAttribute("name");
            Element parent = (Element) attr.getParentNode();
            // E.g. android:drawable gives prefix android, resolved against the root element; a
            // name without a colon gets no namespace.
            String prefix = qn.contains(":") ? qn.substring(0, qn.indexOf(':')) : null;
            String ns = prefix == null ? null : doc.getDocumentElement().lookupNamespaceURI(prefix);
            parent.setAttributeNS(ns, qn, "@" + type + "/" + name);
            parent.removeChild(attr);
        }
        // Once the last aapt:attr is gone, the aapt namespace declaration is no longer needed.
        doc.getDocumentElement().removeAttributeNS("http://www.w3.org/2000/xmlns/", "aapt");
        write(doc, f);
    }

    static void write(Document d, Path f) throws Exception {
        // An identity transform writes the DOM unchanged over the target file.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.transform(new DOMSource(d), new StreamResult(f.toFile()));
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves dest, such as ../x, are rejected with an
                // IOException.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(out); continue; }
                // Zips may list files without directory entries, so parents are created for each
                // file.
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes, replacing a file left by an earlier
                // archive.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
