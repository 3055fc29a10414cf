// Build step that stands in for the Android Gradle plugin's resource work (no Android SDK here):
// unpacks the AARs that Maven copied to target/aars (classes into target/classes, res/ fixed up for
// Debian's aapt v1), pins the ids of the hand-written R classes with a generated values/public.xml,
// runs aapt into target/resources.ap_, writes one full R (package androidres) with small R classes
// for each library package, and generates the ViewBinding classes of res/layout.
// Usage: java build/AndroidResources.java <framework-res.apk>

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * main runs every step in a fixed order. unpackAar fills the shared lists of library res dirs and
 * manifest packages. publicXml then scans those dirs plus a copy of src/main/res to build the
 * pinning file. aapt gets the app dir first and the library dirs in sorted AAR order, and its R is
 * reworked before the per-package R classes are emitted. writeBinding runs last, using collect,
 * viewType and camel to turn each layout into one Java source. target/app-res and the
 * generated-sources dir are rebuilt on every run, while jar classes already unpacked into
 * target/classes stay.
 */
public class AndroidResources {
    static final Path TARGET = Path.of("target");
    static final Path CLASSES = TARGET.resolve("classes");
    static final Path GEN = TARGET.resolve("generated-sources/android");
    static final String APP = "com.quaranix.linobotsocial";
    static final String FULL_R = "androidres";
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final Pattern ID_REF = Pattern.compile("@\\+?id/([A-Za-z0-9_]+)");

    public static void main(String[] args) throws Exception {
        // args[0] is the framework resource APK handed to aapt with -I; no other argument is read,
        // and a missing one throws ArrayIndexOutOfBoundsException.
        String frameworkRes = args[0];
        List<Path> libRes = new ArrayList<>();
        // The TreeSet keeps packages sorted and drops a package declared by two AARs, so each
        // package gets exactly one generated R class.
        Set<String> libPackages = new TreeSet<>();
        try (Stream<Path> aars = Files.list(TARGET.resolve("aars"))) {
            // Sorting fixes the order of libRes, which is also the order of the -S flags given to
            // aapt, so repeated runs give the same result.
            for (Path aar : aars.sorted().toList()) {
                unpackAar(aar, libRes, libPackages);
            }
        }

        Path appRes = TARGET.resolve("app-res");
        // The copy is rebuilt from scratch so files deleted from src/main/res do not linger in
        // what aapt sees.
        deleteTree(appRes);
        copyTree(Path.of("src/main/res"), appRes);
        Files.createDirectories(appRes.resolve("values"));
        // This must follow the AAR loop, because publicXml checks names against the library res
        // dirs; the pinning file goes into the copy, never into src/main/res.
        Files.writeString(appRes.resolve("values/public.xml"), publicXml(appRes, libRes));

        // Clearing GEN first means R classes and bindings for packages or layouts that no longer
        // exist are not left behind.
        deleteTree(GEN);
        Files.createDirectories(GEN);
        // -m with -J writes R.java under a package directory inside GEN, --custom-package moves
        // that R into androidres, and --auto-add-overlay lets the later -S dirs add resources the
        // first dir lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", "src/main/AndroidManifest.xml", "-I", frameworkRes,
                "-F", TARGET.resolve("resources.ap_").toString(), "-J", GEN.toString(),
                "--custom-package", FULL_R, "-S", appRes.toString()));
        for (Path res : libRes) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // inheritIO sends aapt's output straight to this console; a non-zero exit stops the build
        // before any library R class or binding is written.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        Path fullR = GEN.resolve(FULL_R + "/R.java");
        // Making the nested classes non-final lets the library R classes below extend them, so
        // pkg.R.id.x resolves through inheritance to the field aapt wrote in androidres.R.
        String r = Files.readString(fullR).replace("public static final class ", "public static class ");
        Files.writeString(fullR, r);
        List<String> types = new ArrayList<>();
        // Runs on the rewritten text, so the pattern sees every resource type class aapt emitted.
        Matcher type = Pattern.compile("public static class (\\w+)").matcher(r);
        while (type.find()) {
            types.add(type.group(1));
        }
        // These two packages have hand-written R sources, the ones publicXml reads, so generating
        // another R for them would define the same class twice.
        libPackages.remove(APP);
        libPackages.remove("coil.base");
        for (String pkg : libPackages) {
            // Each library R is only a shell: package p gets class R whose nested id class extends
            // androidres.R.id with an empty body, so it has no fields of its own.
            StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (String t : types) {
                src.append("    public static final class ").append(t).append(" extends ")
                        .append(FULL_R).append(".R.").append(t).append(" {}\n");
            }
            Path file = GEN.resolve(pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src.append("}\n").toString());
        }

        try (Stream<Path> layouts = Files.list(appRes.resolve("layout"))) {
            for (Path layout : layouts.sorted().toList()) {
                writeBinding(layout);
            }
        }
    }

    /** Classes and libs/*.jar go into target/classes; res/ is rewritten where aapt v1 rejects aapt2 values. */
    static void unpackAar(Path aar, List<Path> libRes, Set<String> libPackages) throws Exception {
        // For example lib.aar gives name lib, so its res goes to target/aar/lib and its marker is
        // target/classes/.aar-lib.
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = TARGET.resolve("aar").resolve(name);
        Path marker = CLASSES.resolve(".aar-" + name);
        // The marker is written only after the whole AAR has been read, so a failed unpack is
        // retried next run. Once the marker exists, the jars are skipped, but res and the manifest
        // package are still read every time, because libRes and libPackages start empty on each
        // run.
        boolean fresh = !Files.exists(marker);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            Set<String> usedIds = new TreeSet<>();
            for (ZipEntry e : zip.stream().toList()) {
                String path = e.getName();
                if (e.isDirectory()) {
                    continue;
                }
                if (path.equals("AndroidManifest.xml")) {
                    String manifest = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    // Only the first package attribute in the manifest text is taken; an AAR whose
                    // manifest has none adds no package and gets no R class.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (m.find()) {
                        libPackages.add(m.group(1));
                    }
                } else if (fresh && (path.equals("classes.jar") || path.startsWith("libs/") && path.endsWith(".jar"))) {
                    unzip(zip.getInputStream(e), CLASSES);
                } else if (path.startsWith("res/")) {
                    Path out = dir.resolve(path);
                    Files.createDirectories(out.getParent());
                    if (!path.endsWith(".xml")) {
                        Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                        continue;
                    }
                    String text = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    if (path.startsWith("res/values")) {
                        // In values files, id tags become item tags of type id, and the format
                        // attribute is removed from attr entries that name android: attributes,
                        // whether format stands after the name or before it.
                        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                                .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
                    } else if (path.startsWith("res/layout")) {
                        // Every id a library layout names, whether declared with + or only
                        // referenced, is gathered for ids_declared.xml.
                        Matcher m = ID_REF.matcher(text);
                        while (m.find()) {
                            usedIds.add(m.group(1));
                        }
                    }
                    Files.writeString(out, text);
                }
            }
            // Only AARs that shipped res entries get an ids file and a -S dir; if their layouts
            // name no ids, the file holds an empty resources element.
            if (Files.isDirectory(dir.resolve("res"))) {
                writeIds(dir.resolve("res/values/ids_declared.xml"), usedIds, "");
                libRes.add(dir.resolve("res"));
            }
        }
        Files.createDirectories(CLASSES);
        Files.writeString(marker, "");
    }

    /**
     * Writes one id item per name in set order, then the extra text verbatim before the closing
     * tag; publicXml passes its public lines there, and unpackAar appends nothing.
     */
    static void writeIds(Path file, Set<String> ids, String extra) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) {
            xml.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, xml.append(extra).append("</resources>\n").toString());
    }

    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // Each entry is resolved under the target dir and normalized; one whose path would
                // land outside it, such as ../x, is skipped, as are directory entries, since
                // parents are created per file.
                Path out = to.resolve(e.getName()).normalize();
                if (e.isDirectory() || !out.startsWith(to)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Pins every field of the hand-written R classes that has a resource to its written id; the
     * fields without one are listed, since aapt would hand their values to other resources.
     */
    static String publicXml(Path appRes, List<Path> libRes) throws IOException {
        // Maps a type name, as R spells it, to every name any res dir defines for that type; it is
        // enough for a name to appear once across app and libraries.
        Map<String, Set<String>> defined = new LinkedHashMap<>();
        // Gathers the ids used in the app's own files plus every pinned id, so each of them gets
        // an id item in the output.
        Set<String> appIds = new TreeSet<>();
        List<Path> all = new ArrayList<>(List.of(appRes));
        all.addAll(libRes);
        Pattern valueEntry = Pattern.compile("<(string|color|dimen|style|bool|integer|array|string-array|"
                + "integer-array|plurals|attr|drawable|item)\\s[^>]*?name=\"([^\"]+)\"[^>]*>");
        for (Path res : all) {
            for (Path f : walk(res)) {
                String dirName = f.getParent().getFileName().toString();
                // Qualifiers are cut from the folder name, so values-fr counts as values and
                // drawable-hdpi as drawable.
                String type = dirName.replaceFirst("-.*", "");
                // Non-XML files read as empty text, so an image still defines its file name but is
                // never scanned for ids.
                String text = f.toString().endsWith(".xml") ? Files.readString(f) : "";
                if (type.equals("values")) {
                    Matcher m = valueEntry.matcher(text);
                    while (m.find()) {
                        String t = m.group(1).replace("string-array", "array").replace("integer-array", "array");
                        // An item tag takes its type attribute as the R type, so an item of type
                        // id named x counts as id/x; items without one, such as style entries,
                        // stay under item and match no R class.
                        if (t.equals("item")) {
                            Matcher it = Pattern.compile("type=\"(\\w+)\"").matcher(m.group());
                            t = it.find() ? it.group(1) : "item";
                        }
                        add(defined, t, m.group(2));
                    }
                } else {
                    // A file outside values defines its base name under its folder type:
                    // drawable/ic_logo.9.png gives drawable/ic_logo.
                    add(defined, type, f.getFileName().toString().replaceFirst("\\..*", ""));
                    Matcher m = ID_REF.matcher(text);
                    while (m.find()) {
                        add(defined, "id", m.group(1));
                        // A reference comparison is enough, since res comes from the list built
                        // around this same appRes object; library ids go into defined only.
                        if (res == appRes) {
                            appIds.add(m.group(1));
                        }
                    }
                }
            }
        }
        StringBuilder pub = new StringBuilder();
        List<String> missing = new ArrayList<>();
        // Each class line sets the current type, and every field line below it belongs to that
        // type.
        for (Path rJava : List.of(Path.of("src/main/java/com/quaranix/linobotsocial/R.java"),
                Path.of("src/main/java/coil/base/R.java"))) {
            String type = null;
            for (String line : Files.readAllLines(rJava)) {
                Matcher cls = Pattern.compile("static final class (\\w+)").matcher(line);
                // Only fields initialised with a hex literal, in the form static int name =
                // 0x...;, are recognised; array fields and other lines are ignored.
                Matcher field = Pattern.compile("static int (\\w+) = (0x[0-9a-fA-F]+);").matcher(line);
                if (cls.find()) {
                    type = cls.group(1);
                } else if (field.find()) {
                    // Style names use dots where R fields use underscores, so the field Theme_App
                    // is looked up as style Theme.App.
                    String name = type.equals("style") ? field.group(1).replace('_', '.') : field.group(1);
                    // A field is pinned only if some res dir defines that type and name; all other
                    // fields are printed below and left for aapt to number.
                    if (defined.getOrDefault(type, Set.of()).contains(name)) {
                        pub.append("    <public type=\"").append(type).append("\" name=\"").append(name)
                                .append("\" id=\"").append(field.group(2)).append("\"/>\n");
                        // A pinned id also gets an id item, so aapt has a definition to which it
                        // can give the fixed number.
                        if (type.equals("id")) {
                            appIds.add(name);
                        }
                    } else {
                        missing.add(type + "/" + name);
                    }
                }
            }
        }
        System.out.println("R fields with no resource (left unpinned): " + missing);
        Path tmp = Files.createTempFile("public", ".xml");
        // The temp file only lets writeIds build the text; main writes the returned string into
        // values/public.xml.
        writeIds(tmp, appIds, pub.toString());
        return Files.readString(tmp);
    }

    static void add(Map<String, Set<String>> map, String type, String name) {
        map.computeIfAbsent(type, k -> new TreeSet<>()).add(name);
    }

    /**
     * Returns regular files only, sorted, so the listing order of the file system never changes
     * the output.
     */
    static List<Path> walk(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().toList();
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        for (Path f : walk(from)) {
            Path out = to.resolve(from.relativize(f).toString());
            Files.createDirectories(out.getParent());
            Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                // Reverse path order visits a/b/c before a/b and a/b before a, so each directory
                // is already empty when it is deleted.
                for (Path p : s.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
    }

    /** The class the Android build generates for a layout: one field per view with an id. */
    static void writeBinding(Path layout) throws Exception {
        String name = layout.getFileName().toString().replaceFirst("\\.xml$", "");
        // For example activity_main.xml gives the class ActivityMainBinding.
        String cls = bindingName(name);
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getAttributeNS in collect to find android:id.
        f.setNamespaceAware(true);
        Element root = f.newDocumentBuilder().parse(layout.toFile()).getDocumentElement();
        List<String[]> views = new ArrayList<>(); // field, type, id, included binding or null
        collect(root, views);
        String rootType = viewType(root);
        StringBuilder fields = new StringBuilder();
        StringBuilder finds = new StringBuilder();
        StringBuilder params = new StringBuilder("@NonNull " + rootType + " rootView");
        StringBuilder assigns = new StringBuilder("        this.rootView = rootView;\n");
        // args mirrors params in order: the root is cast to its own type, and included views are
        // passed as their Binding objects.
        StringBuilder args = new StringBuilder("(" + rootType + ") rootView");
        for (String[] v : views) {
            // An include field is typed as its binding class, for example ItemRowBinding, not as a
            // view.
            String type = v[3] != null ? v[3] : v[1];
            fields.append("    @NonNull\n    public final ").append(type).append(" ").append(v[0]).append(";\n\n");
            params.append(", @NonNull ").append(type).append(" ").append(v[0]);
            assigns.append("        this.").append(v[0]).append(" = ").append(v[0]).append(";\n");
            args.append(", ").append(v[0]).append(v[3] != null ? "Binding" : "");
            // A root with an id has no id stored, so it is not looked up; its field is the root
            // view cast to its type.
            if (v[2] == null) {
                finds.append("            ").append(type).append(" ").append(v[0]).append(" = (").append(type)
                        .append(") rootView;\n");
                continue;
            }
            // id is set before each lookup, so when findViewById returns null, the break leaves
            // the labelled block with id still naming the missing view, which the thrown
            // NullPointerException reports.
            finds.append("            id = ").append(FULL_R).append(".R.id.").append(v[2]).append(";\n")
                    .append("            ").append(v[3] != null ? "View" : v[1]).append(" ").append(v[0])
                    .append(" = rootView.findViewById(id);\n")
                    .append("            if (").append(v[0]).append(" == null) {\n                break missingId;\n            }\n");
            if (v[3] != null) {
                // The view found by the include's id is wrapped by that binding's own bind, so the
                // included layout's views are checked too.
                finds.append("            ").append(v[3]).append(" ").append(v[0]).append("Binding = ").append(v[3])
                        .append(".bind(").append(v[0]).append(");\n");
            }
        }
        // The generated inflate always inflates with attachToParent false and adds the view itself
        // before binding; layouts and ids are referenced through androidres.R.
        String src = "// Generated by build/AndroidResources.java from res/layout/" + name + ".xml.\n"
                + "package " + APP + ".databinding;\n\n"
                + "import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n"
                + "import androidx.annotation.NonNull;\nimport androidx.annotation.Nullable;\n"
                + "import androidx.viewbinding.ViewBinding;\n\n"
                + "public final class " + cls + " implements ViewBinding {\n"
                + "    @NonNull\n    private final " + rootType + " rootView;\n\n" + fields
                + "    private " + cls + "(" + params + ") {\n" + assigns + "    }\n\n"
                + "    @Override\n    @NonNull\n    public " + rootType + " getRoot() {\n        return rootView;\n    }\n\n"
                + "    @NonNull\n    public static " + cls + " inflate(@NonNull LayoutInflater inflater) {\n"
                + "        return inflate(inflater, null, false);\n    }\n\n"
                + "    @NonNull\n    public static " + cls + " inflate(@NonNull LayoutInflater inflater, "
                + "@Nullable ViewGroup parent, boolean attachToParent) {\n"
                + "        View root = inflater.inflate(" + FULL_R + ".R.layout." + name + ", parent, false);\n"
                + "        if (attachToParent) {\n            parent.addView(root);\n        }\n"
                + "        return bind(root);\n    }\n\n"
                + "    @NonNull\n    public static " + cls + " bind(@NonNull View rootView) {\n"
                + "        int id = 0;\n        missingId: {\n" + finds
                + "            return new " + cls + "(" + args + ");\n        }\n"
                + "        throw new NullPointerException(\"Missing required view with ID: \"\n"
                + "                + rootView.getResources().getResourceName(id));\n    }\n}\n";
        Path out = GEN.resolve(APP.replace('.', '/') + "/databinding/" + cls + ".java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src);
    }

    static void collect(Element e, List<String[]> views) {
        String id = e.getAttributeNS(ANDROID_NS, "id");
        // The whole value must be @id/x or @+id/x; a framework reference such as @android:id/list
        // does not match and gets no field.
        Matcher m = Pattern.compile("^@\\+?id/(\\w+)$").matcher(id);
        if (m.find()) {
            String include = e.getTagName().equals("include")
                    ? bindingName(e.getAttribute("layout").replace("@layout/", "")) : null;
            // Only the document element has the document itself as its parent.
            boolean isRoot = e.getParentNode() == e.getOwnerDocument();
            views.add(new String[] {camel(m.group(1)), viewType(e), isRoot ? null : m.group(1), include});
        }
        // Children are visited depth first in document order, so fields and constructor parameters
        // follow the order of the layout.
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element child) {
                collect(child, views);
            }
        }
    }

    static String viewType(Element e) {
        // A view tag uses its class attribute; any name containing a dot is taken as a full class
        // name.
        String tag = e.getTagName().equals("view") ? e.getAttribute("class") : e.getTagName();
        if (tag.contains(".")) {
            return tag;
        }
        // Bare names in android.view, plus WebView, get their own packages; every other bare tag,
        // for example TextView, is taken from android.widget.
        if (Set.of("View", "ViewStub", "SurfaceView", "TextureView").contains(tag)) {
            return "android.view." + tag;
        }
        return tag.equals("WebView") ? "android.webkit.WebView" : "android.widget." + tag;
    }

    static String bindingName(String layout) {
        String c = camel(layout);
        return Character.toUpperCase(c.charAt(0)) + c.substring(1) + "Binding";
    }

    /**
     * Drops each underscore and upper-cases the next character unless nothing has been output yet:
     * item_user_name gives itemUserName, _a_b gives aB, and a__b also gives aB.
     */
    static String camel(String s) {
        StringBuilder b = new StringBuilder();
        boolean up = false;
        for (char ch : s.toCharArray()) {
            if (ch == '_') {
                up = b.length() > 0;
            } else {
                b.append(up ? Character.toUpperCase(ch) : ch);
                up = false;
            }
        }
        return b.toString();
    }
}
