/*
 * The build's Android step, run by Maven in generate-sources (java build/AndroidResources.java
 * <project dir> <android-all jar>). No Android SDK or Gradle is used: the libraries' AARs are
 * unpacked into the class paths, their res/ and the app's res/ are linked by Debian's aapt into
 * target/resources.apk for Robolectric, an R class is written for each library package, and the
 * build fails when a constant of the committed com.renvonia.mx8.R differs from the linked id.
 */
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    /**
     * The real framework resources come first on aapt's include list in main. The stub built by
     * frameworkStub comes second and adds only the framework symbols this file lacks.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    // aapt 1 needs attr as type 1, while the committed R has anim at 0x7f01 and attr at 0x7f03:
    // the two are linked swapped and swapped back in the output.
    static final int TYPE_A = 0x01, TYPE_B = 0x03;

    /**
     * Set by main before any helper runs. Every intermediate file, from unpacked library res to
     * the linked apk, lives under this folder. main empties it first, so nothing from an earlier
     * build is linked.
     */
    static Path work;

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = base.resolve("target");
        work = target.resolve("android");
        deleteTree(work);
        Files.createDirectories(work);

        // Maps a library package to the "type name" keys of its R.txt; the values stay empty and
        // only the keys are read. Being a TreeMap, it makes writeLibraryRs emit packages in name
        // order, and two AARs that declare the same package merge into one entry.
        Map<String, Map<String, String>> libSymbols = new TreeMap<>();
        List<Path> libRes = new ArrayList<>();
        // AARs from both folders put their classes on the class path and their symbols into
        // libSymbols, but only the main ones have their res/ linked.
        for (String kind : new String[]{"main", "test"}) {
            Path dir = target.resolve("aar").resolve(kind);
            if (!Files.isDirectory(dir)) continue;
            Path classes = target.resolve(kind.equals("main") ? "classes" : "test-classes");
            for (Path aar : list(dir)) {
                Path res = unpackAar(aar, classes, libSymbols);
                if (res != null && kind.equals("main")) libRes.add(res);
            }
        }

        // Runs after the AAR loop because it scans library res that unpackAar has already
        // rewritten.
        Path stub = frameworkStub(libRes, Paths.get(args[1]));
        Path appRes = work.resolve("app-res");
        // Linking works on a copy, so the edits to public.xml below never touch the source tree.
        copyTree(base.resolve("src/main/res"), appRes);
        Path pub = appRes.resolve("values/public.xml");
        String publicXml = Files.readString(pub);
        StringBuilder ids = new StringBuilder();
        // For every id that public.xml fixes, an item declaring that id is appended just before
        // the closing tag: <public type="id" name="ok" .../> adds <item type="id" name="ok"/>.
        Matcher m = Pattern.compile("<public type=\"id\" name=\"(\\w+)\"").matcher(publicXml);
        while (m.find()) ids.append("<item type=\"id\" name=\"").append(m.group(1)).append("\"/>\n");
        // The file's ids are also swapped between 0x7f01 and 0x7f03, so the fixed ids follow the
        // type order aapt is linked with, and the swap back after linking restores them.
        Files.writeString(pub, swapIds(publicXml).replace("</resources>", ids + "</resources>"));

        Path gen = work.resolve("gen");
        Files.createDirectories(gen);
        // -m with -J writes R.java under package folders in gen, --output-text-symbols writes
        // R.txt there, and -F writes the linked apk. The library res folders follow the app's as
        // further -S sources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", appRes.toString()));
        for (Path res : libRes) cmd.addAll(List.of("-S", res.toString()));
        cmd.addAll(List.of("-I", FRAMEWORK, "-I", stub.toString(), "--min-sdk-version", "24",
                "--target-sdk-version", "34", "-J", gen.toString(), "--output-text-symbols", gen.toString(),
                "-F", work.resolve("linked.apk").toString()));
        run(cmd);

        // Only the swapped copy becomes target/resources.apk; linked.apk stays in the work folder
        // with aapt's own numbering.
        rewriteApk(work.resolve("linked.apk"), target.resolve("resources.apk"));
        // Swapped back before anything reads it, so target/R.txt, the linked map and every
        // generated or checked R use the committed numbering.
        String rTxt = swapIds(Files.readString(gen.resolve("R.txt")));
        Files.writeString(target.resolve("R.txt"), rTxt);
        Map<String, String> linked = new HashMap<>();
        // The line "int anim fade 0x7f010000" becomes key "anim fade" with value "int 0x7f010000".
        // For arrays the fourth part keeps the whole braced list, as in "int[] styleable Battery {
        // 0x7f030000, 0x7f030001 }". Lines that split into fewer than four parts, such as a blank
        // last line, are skipped.
        for (String line : rTxt.split("\n")) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) linked.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        writeLibraryRs(libSymbols, linked, target.resolve("generated-sources/r"));
        // Runs last, so when it throws, resources.apk, R.txt and the library R sources are already
        // written.
        checkCommittedR(base.resolve("src/main/java/com/renvonia/mx8/R.java"), linked);
    }

    /** Classes go to the class path; res/ is copied in a form aapt 1 reads; returns that res/. */
    static Path unpackAar(Path aar, Path classes, Map<String, Map<String, String>> libSymbols) throws IOException {
        // The AAR's file name without .aar names its folder under lib-res.
        String name = aar.getFileName().toString().replace(".aar", "");
        Path res = work.resolve("lib-res").resolve(name);
        String rTxt = null, pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                byte[] data = zip.getInputStream(e).readAllBytes();
                // classes.jar and any jar under libs/ are expanded straight into the target's
                // class folder, and a later jar overwrites a class at the same path.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unpackJar(data, classes);
                } else if (n.startsWith("res/")) {
                    Path out = res.resolve(n);
                    Files.createDirectories(out.getParent());
                    Files.write(out, data);
                } else if (n.equals("R.txt")) {
                    rTxt = new String(data, StandardCharsets.UTF_8);
                } else if (n.equals("AndroidManifest.xml")) {
                    // The package is read from the manifest text with a regex; an AAR whose
                    // manifest has no package attribute contributes no symbols.
                    Matcher m = Pattern.compile("package=\"([\\w.]+)\"").matcher(new String(data, StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                }
            }
        }
        // Symbols are kept only when the AAR has both a package and a non-blank R.txt.
        if (pkg != null && rTxt != null && !rTxt.isBlank()) {
            Map<String, String> symbols = libSymbols.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : rTxt.split("\n")) {
                // Trimming drops leading spaces and a trailing carriage return, so an R.txt with
                // CRLF line ends gives the same keys.
                String[] p = line.trim().split(" ", 4);
                if (p.length == 4) symbols.put(p[1] + " " + p[2], "");
            }
        }
        // An AAR without res/ entries created no folder, and null keeps that library out of the
        // link.
        if (!Files.isDirectory(res)) return null;
        rewriteLibraryRes(res.resolve("res"));
        return res.resolve("res");
    }

    static void unpackJar(byte[] jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Jar manifests, module descriptors and entries under META-INF/versions/ are not
                // copied; every other file lands at its jar path under classes.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")
                        || n.startsWith("META-INF/versions/")) continue;
                Path out = classes.resolve(n);
                Files.createDirectories(out.getParent());
                Files.write(out, in.readAllBytes());
            }
        }
    }

    /** Rewrites what aapt 1 rejects in newer library resources. */
    static void rewriteLibraryRes(Path res) throws IOException {
        // Macros are gathered from every XML file before any file is rewritten, so a macro defined
        // in one values file is expanded in all the others. Files are visited in sorted order, and
        // a later definition of the same name replaces an earlier one in the map.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        List<Path> files = walk(res).stream().filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        for (Path f : files) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            // Definitions are removed from each file, and every "@macro/name" is replaced by that
            // macro's trimmed text: a macro x whose body is "@dimen/a" turns "@macro/x" into
            // "@dimen/a".
            String s = Files.readString(f), t = macro.matcher(s).replaceAll("");
            for (Map.Entry<String, String> e : macros.entrySet()) t = t.replace("@macro/" + e.getKey(), e.getValue());
            // Applies to any folder whose name starts with values, qualified ones included. The
            // rewrites turn <id name="x"/> into an id item and drop format from attributes
            // redeclared under the android: namespace, in either attribute order. They also turn a
            // dimen whose value ends in % into a dimen item.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            } else {
                // In layouts and other non-values files, every "@id/" reference becomes "@+id/".
                // That declares the id where it is used instead of needing a values definition.
                t = t.replace("\"@id/", "\"@+id/");
            }
            // Files that the rewrites leave unchanged are not written again.
            if (!t.equals(s)) Files.writeString(f, t);
        }
    }

    /** Framework symbols that library res names but API 29's framework-res.apk lacks, at their real ids. */
    static Path frameworkStub(List<Path> libRes, Path androidAll) throws Exception {
        // A sorted set of the system_ color names referenced anywhere in library res, each kept
        // once.
        Set<String> colors = new TreeSet<>();
        Pattern system = Pattern.compile("@android:color/(system_\\w+)");
        for (Path res : libRes)
            for (Path f : walk(res))
                if (f.toString().endsWith(".xml")) {
                    Matcher m = system.matcher(Files.readString(f));
                    while (m.find()) colors.add(m.group(1));
                }
        StringBuilder xml = new StringBuilder("<resources>\n");
        // The null parent keeps android-all's classes apart from the classes this program runs
        // with; only static int fields are read from it.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            Class<?> attr = Class.forName("android.R$attr", false, loader);
            Class<?> color = Class.forName("android.R$color", false, loader);
            // lStar is always declared, whether or not any library names it, together with a float
            // attr definition.
            xml.append(String.format("<public type=\"attr\" name=\"lStar\" id=\"0x%08x\"/>\n<attr name=\"lStar\" format=\"float\"/>\n",
                    attr.getField("lStar").getInt(null)));
            // Each color gets its public id from android.R$color and a #000000 value. A name that
            // android.R$color lacks makes getField throw, which ends the build.
            for (String c : colors)
                xml.append(String.format("<public type=\"color\" name=\"%s\" id=\"0x%08x\"/>\n<color name=\"%s\">#000000</color>\n",
                        c, color.getField(c).getInt(null), c));
        }
        Path dir = work.resolve("framework-stub");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/public.xml"), xml.append("</resources>\n").toString());
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path apk = dir.resolve("framework-stub.apk");
        // main only passes this apk to the link as an -I include.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    /** Swaps the type ids back in resources.arsc and every compiled XML of the linked apk. */
    static void rewriteApk(Path in, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(in.toFile());
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(e).readAllBytes();
                // Little-endian order matches the byte order of the compiled resource formats read
                // below.
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                // resources.arsc is rewritten as a table. Any other entry longer than 8 bytes
                // whose first short is 0x0003 is treated as compiled XML, so images and other
                // files pass through unchanged.
                if (e.getName().equals("resources.arsc")) swapArsc(b);
                else if (data.length > 8 && b.getShort(0) == 0x0003) swapXml(b);
                ZipEntry o = new ZipEntry(e.getName());
                // Stored entries must carry size, compressed size and CRC before putNextEntry.
                // They are computed from the rewritten bytes, which keep their length because
                // every swap overwrites ids in place. Other entries are compressed again with the
                // stream's default method.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    o.setMethod(ZipEntry.STORED);
                    o.setSize(data.length);
                    o.setCompressedSize(data.length);
                    o.setCrc(crc.getValue());
                }
                zout.putNextEntry(o);
                zout.write(data);
                zout.closeEntry();
            }
        }
    }

    /**
     * Only app ids (top byte 0x7f) of type TYPE_A or TYPE_B change. 0x7f010005 becomes 0x7f030005
     * and back, while 0x01010000 and 0x7f020005 are returned as they are. Applying swap twice
     * gives the original id.
     */
    static int swap(int id) {
        int type = (id >>> 16) & 0xff;
        if ((id >>> 24) != 0x7f || (type != TYPE_A && type != TYPE_B)) return id;
        return (id & 0xff00ffff) | ((type == TYPE_A ? TYPE_B : TYPE_A) << 16);
    }

    static void swapAt(ByteBuffer b, int pos) {
        b.putInt(pos, swap(b.getInt(pos)));
    }

    /** A Res_value at pos: size u16, res0 u8, dataType u8, data u32. */
    static void swapValue(ByteBuffer b, int pos) {
        // Only values of the four listed data types have their data run through swap. Any other
        // value keeps its data, even if it happens to look like an app id.
        int type = b.get(pos + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) swapAt(b, pos + 4);
    }

    static void swapArsc(ByteBuffer b) {
        // Walks the table's top-level chunks from the end of its header to the total size stored
        // at offset 4, each step adding the chunk's own size. It handles only 0x0200 chunks whose
        // id at +8 is 0x7f.
        for (int pos = b.getShort(2) & 0xffff; pos < b.getInt(4); pos += b.getInt(pos + 4)) {
            if (b.getShort(pos) != 0x0200 || b.getInt(pos + 8) != 0x7f) continue;
            int pkg = pos, end = pkg + b.getInt(pkg + 4);
            // The offset at +268 leads to a string pool of type names, and past that pool's header
            // lies its array of string offsets, where slot n-1 names type n. Exchanging slots 0
            // and 2 gives type 1 the name type 3 had, and the reverse, matching the ids swapped
            // below.
            int typeStrings = pkg + b.getInt(pkg + 268);
            int offsets = typeStrings + (b.getShort(typeStrings + 2) & 0xffff);
            int a = b.getInt(offsets + 4 * (TYPE_A - 1));
            b.putInt(offsets + 4 * (TYPE_A - 1), b.getInt(offsets + 4 * (TYPE_B - 1)));
            b.putInt(offsets + 4 * (TYPE_B - 1), a);
            // Inside the package, chunks start after the package header and run to its end. Only
            // 0x0201 and 0x0202 chunks, which carry their type id in the byte at +8, are touched.
            for (int c = pkg + (b.getShort(pkg + 2) & 0xffff); c < end; c += b.getInt(c + 4)) {
                int chunk = b.getShort(c);
                if (chunk != 0x0201 && chunk != 0x0202) continue;
                int id = b.get(c + 8) & 0xff;
                if (id == TYPE_A || id == TYPE_B) b.put(c + 8, (byte) (id == TYPE_A ? TYPE_B : TYPE_A));
                // 0x0202 chunks only need their id byte swapped; the entries walked below exist
                // only in 0x0201 chunks.
                if (chunk == 0x0202) continue;
                // The entry count is at +12 and the entry data start at +16, relative to the
                // chunk, with one 4-byte offset per entry right after the chunk header.
                int count = b.getInt(c + 12), entries = c + b.getInt(c + 16), offs = c + (b.getShort(c + 2) & 0xffff);
                for (int i = 0; i < count; i++) {
                    int off = b.getInt(offs + 4 * i);
                    // An offset of -1 marks a missing entry in this chunk.
                    if (off == -1) continue;
                    int e = entries + off, size = b.getShort(e) & 0xffff;
                    // When bit 0 of the flags at +2 is set, the entry holds a parent id at +8 and
                    // an item count at +12. After the entry header follow 12-byte items: a key id,
                    // then a value at +4. The parent, each key and each value are swapped.
                    if ((b.getShort(e + 2) & 0x0001) != 0) {
                        swapAt(b, e + 8);
                        int n = b.getInt(e + 12);
                        for (int k = 0, map = e + size; k < n; k++, map += 12) {
                            swapAt(b, map);
                            swapValue(b, map + 4);
                        }
                    } else {
                        // Otherwise a single value follows the entry header.
                        swapValue(b, e + size);
                    }
                }
            }
        }
    }

    static void swapXml(ByteBuffer b) {
        // Walks the chunks of one compiled XML file the same way, from the header size at offset 2
        // to the total size at offset 4.
        for (int c = b.getShort(2) & 0xffff; c < b.getInt(4); c += b.getInt(c + 4)) {
            int chunk = b.getShort(c) & 0xffff, head = b.getShort(c + 2) & 0xffff;
            if (chunk == 0x0180) {
                // The body of a 0x0180 chunk is a plain array of 4-byte ids, and each one is
                // passed to swap.
                for (int p = c + head; p < c + b.getInt(c + 4); p += 4) swapAt(b, p);
            } else if (chunk == 0x0102) {
                // For 0x0102 chunks, the attribute list starts at the offset stored at ext+8, and
                // count attributes are visited. Each attribute is size bytes wide and holds its
                // value at +12.
                int ext = c + head, start = b.getShort(ext + 8) & 0xffff, size = b.getShort(ext + 10) & 0xffff;
                int count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) swapValue(b, ext + start + i * size + 12);
            } else if (chunk == 0x0104) {
                // A 0x0104 chunk holds one value 4 bytes after its header.
                swapValue(b, c + head + 4);
            }
        }
    }

    static String swapIds(String text) {
        // The text counterpart of swap: "0x7f0300a2" becomes "0x7f0100a2" and the reverse, while
        // "0x7f020001" and ids not written with 0x are left unchanged.
        Matcher m = Pattern.compile("0x7f0([13])([0-9a-fA-F]{4})").matcher(text);
        return m.replaceAll(r -> "0x7f0" + (r.group(1).equals("1") ? "3" : "1") + r.group(2));
    }

    /** An R per library package, with the symbols of its own R.txt that the linked set holds. */
    static void writeLibraryRs(Map<String, Map<String, String>> libSymbols, Map<String, String> linked, Path out) throws IOException {
        // Deleting first removes R files of libraries that are no longer present.
        deleteTree(out);
        for (Map.Entry<String, Map<String, String>> lib : libSymbols.entrySet()) {
            // The app's own package is skipped; its R is the committed one that checkCommittedR
            // compares instead.
            if (lib.getKey().equals("com.renvonia.mx8")) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String key : lib.getValue().keySet()) {
                String v = linked.get(key);
                // A symbol in a library's R.txt that the link does not hold is left out of its R,
                // and every value comes from the linked ids, not from the AAR.
                if (v == null) continue;
                String[] tn = key.split(" "), jv = v.split(" ", 2);
                String java = jv[0].equals("int[]") ? "int[]" : "int";
                // Arrays lose their original braces and are rewrapped: the linked "int[] {
                // 0x7f030000, 0x7f030001 }" gives "{0x7f030000, 0x7f030001}".
                String value = jv[0].equals("int[]") ? "{" + jv[1].replaceAll("[{}]", "").trim() + "}" : jv[1];
                types.computeIfAbsent(tn[0], k -> new StringBuilder())
                        .append("    public static final ").append(java).append(' ').append(tn[1])
                        .append(" = ").append(value).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet())
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            // Written under generated-sources/r along the package path, so package a.b gives
            // a/b/R.java.
            Path file = out.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src.append("}\n").toString());
        }
    }

    static void checkCommittedR(Path rJava, Map<String, String> linked) throws IOException {
        List<String> wrong = new ArrayList<>();
        String type = null;
        // Parsing is line-based: each "class X {" line sets the current type, and a later "int
        // name = value;" line is checked under it. int[] fields do not match the field pattern,
        // and fields the link does not hold are ignored.
        Pattern cls = Pattern.compile("class (\\w+) \\{"), field = Pattern.compile("int (\\w+) = ([-\\w]+);");
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find() && linked.containsKey(type + " " + f.group(1))) {
                String v = linked.get(type + " " + f.group(1)).split(" ", 2)[1];
                // Values are compared as numbers after Long.decode, so hex and decimal spellings
                // of the same id agree: 0x7f030001 matches 2130903041.
                if (Long.decode(v).intValue() != Long.decode(f.group(2)).intValue())
                    wrong.add("R." + type + "." + f.group(1) + " is " + f.group(2) + ", linked " + v);
            }
        }
        // All mismatches are collected first and reported together in one exception.
        if (!wrong.isEmpty()) throw new IllegalStateException("committed R.java differs from the linked ids:\n" + String.join("\n", wrong));
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The merged output is read to its end before waitFor, so a tool that prints a lot cannot
        // stall on a full pipe. That output leads the failure message.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(output + "failed: " + String.join(" ", cmd));
    }

    static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting makes the AAR order, and with it the overwrite order on the class path, the
            // same on every run.
            return s.sorted().collect(Collectors.toList());
        }
    }

    static List<Path> walk(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Only regular files are returned, in sorted order.
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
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
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order visits children before their folders, so each folder is empty by the
            // time it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
