#!/usr/bin/env python3
"""Build step that the Android Gradle plugin would do, for Maven (called by pom.xml).

- links src/main/java, less the files listed in excluded-sources.txt, into target/app-src;
- unpacks the AARs that maven-dependency-plugin copied: classes into target/classes
  (test-only AARs into target/test-classes), res/assets/manifests into target/aar;
- runs Debian's aapt over src/main/res and the libraries' res (copies rewritten for aapt v1);
- writes R for the app package and for each library package, BuildConfig, and
  Robolectric's test_config.properties.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
T = os.path.join(BASE, "target")
APP_PKG = "nodomain.freeyourgadget.vitabridge"
ANDROID_JAR = os.path.join(T, "aapt-android", "android-all.jar")
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
# BuildConfig.VERSION_NAME is the manifest's versionName, as the Android Gradle plugin makes it.
VERSION = re.search(r'android:versionName="([^"]*)"', open(MANIFEST).read()).group(1)


def sources():
    excluded = set()
    with open(os.path.join(BASE, "excluded-sources.txt")) as f:
        for line in f:
            path = line.split("#", 1)[0].strip()
            if path:
                excluded.add(path)
    src = os.path.join(BASE, "src/main/java")
    out = os.path.join(T, "app-src")
    shutil.rmtree(out, ignore_errors=True)
    seen = set()
    for root, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(root, name), src)
            seen.add(rel)
            if rel in excluded:
                continue
            dst = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            os.symlink(os.path.join(root, name), dst)
    stale = sorted(excluded - seen)
    if stale:
        sys.exit("excluded-sources.txt names files that don't exist: " + ", ".join(stale))


def unpack_aars():
    """Returns [(name, dir, test_only)] of unpacked AARs."""
    main = set(os.listdir(os.path.join(T, "aars/main"))) if os.path.isdir(os.path.join(T, "aars/main")) else set()
    allp = sorted(os.listdir(os.path.join(T, "aars/all")))
    stamp = hashlib.sha1("\n".join(allp + ["|"] + sorted(main)).encode()).hexdigest()
    root = os.path.join(T, "aar")
    stamp_file = os.path.join(root, ".stamp")
    fresh = not (os.path.exists(stamp_file) and open(stamp_file).read() == stamp)
    if fresh:
        shutil.rmtree(root, ignore_errors=True)
    out = []
    for aar in allp:
        name = aar[:-4]
        test_only = aar not in main
        d = os.path.join(root, name)
        out.append((name, d, test_only))
        if not fresh:
            continue
        classes = os.path.join(T, "test-classes" if test_only else "classes")
        os.makedirs(classes, exist_ok=True)
        with zipfile.ZipFile(os.path.join(T, "aars/all", aar)) as z:
            for entry in z.namelist():
                if entry.startswith(("res/", "assets/")) or entry in ("AndroidManifest.xml", "R.txt"):
                    if not entry.endswith("/"):
                        z.extract(entry, d)
                elif entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with z.open(entry) as jf, zipfile.ZipFile(jf) as jar:
                        for c in jar.namelist():
                            # META-INF/*.kotlin_module lists the top-level functions Kotlin may call
                            if not c.endswith("/") and (not c.startswith("META-INF/") or c.endswith(".kotlin_module")):
                                jar.extract(c, classes)
    if fresh:
        os.makedirs(root, exist_ok=True)
        open(stamp_file, "w").write(stamp)
    return out, fresh


FRAMEWORK_ATTR_CACHE = {}


def framework_attrs():
    """Names of android: attrs that the aapt -I jar knows."""
    if "attrs" not in FRAMEWORK_ATTR_CACHE:
        out = subprocess.run(["aapt", "dump", "resources", ANDROID_JAR], capture_output=True, text=True).stdout
        FRAMEWORK_ATTR_CACHE["attrs"] = set(re.findall(r"spec resource 0x0101[0-9a-f]{4} android:attr/(\w+)", out))
    return FRAMEWORK_ATTR_CACHE["attrs"]


def rewrite_res(name, src, dst):
    """Copies a library res folder, rewritten into what aapt v1 reads."""
    known = framework_attrs()
    macros = {}
    for root, _, files in os.walk(src):
        for f in files:
            if root.endswith("values") or "/values" in root:
                txt = open(os.path.join(root, f), encoding="utf-8").read()
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', txt):
                    macros[m.group(1)] = m.group(2).strip()
    def unknown_android(txt):
        return [a for a in re.findall(r'android:(\w+)', txt) if a not in known]
    for root, _, files in os.walk(src):
        rel = os.path.relpath(root, src)
        folder = rel.split("/")[0]
        m = re.search(r"-v(\d+)", folder)
        if m and int(m.group(1)) > 34:
            continue
        for f in files:
            p = os.path.join(root, f)
            q = os.path.join(dst, rel, f)
            os.makedirs(os.path.dirname(q), exist_ok=True)
            if not f.endswith(".xml"):
                shutil.copyfile(p, q)
                continue
            txt = open(p, encoding="utf-8").read()
            for k, v in macros.items():
                txt = txt.replace("@macro/" + k, v)
            if folder.startswith("values"):
                txt = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", txt)
                txt = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', txt)
                txt = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', txt)
                txt = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', txt)
                def fix_styleable(mm):
                    body, seen = mm.group(2), set()
                    def one(a):
                        attr = a.group(1)
                        if attr in seen:
                            return ""
                        seen.add(attr)
                        if attr.startswith("android:"):
                            if attr[8:] not in known:
                                return ""
                            return '<attr name="%s"/>' % attr
                        return a.group(0)
                    body = re.sub(r'<attr\b[^>]*?name="([^"]+)"[^>]*?/>', one, body)
                    return mm.group(1) + body + mm.group(3)
                txt = re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', fix_styleable, txt, flags=re.S)
                # items naming framework attrs that aapt's -I does not know
                txt = re.sub(r'<item name="android:(\w+)"[^>]*>.*?</item>',
                             lambda mm: mm.group(0) if mm.group(1) in known else "", txt, flags=re.S)
                txt = re.sub(r'<item name="android:(\w+)"[^>]*/>',
                             lambda mm: mm.group(0) if mm.group(1) in known else "", txt)
                # references to ?android: attrs or @android: resources aapt does not know
            else:
                txt = txt.replace('"@id/', '"@+id/')
                for a in set(unknown_android(txt)):
                    txt = re.sub(r'\s+android:%s="[^"]*"' % a, "", txt)
                    txt = txt.replace("?android:attr/%s" % a, "@null")
            open(q, "w", encoding="utf-8").write(txt)


def manifest_package(d):
    p = os.path.join(d, "AndroidManifest.xml")
    if not os.path.exists(p):
        return None
    m = re.search(r'package="([^"]+)"', open(p, encoding="utf-8").read())
    return m.group(1) if m else None


def tree_hash(paths):
    h = hashlib.sha1()
    for base in paths:
        if os.path.isfile(base):
            h.update(("%s %s" % (base, os.path.getmtime(base))).encode())
            continue
        for root, _, files in sorted(os.walk(base)):
            for f in sorted(files):
                p = os.path.join(root, f)
                h.update(("%s %s %s" % (p, os.path.getmtime(p), os.path.getsize(p))).encode())
    return h.hexdigest()


def resources(aars, fresh):
    libs = []
    for name, d, test_only in aars:
        if test_only or not os.path.isdir(os.path.join(d, "res")):
            continue
        out = os.path.join(T, "aar-res", name)
        if fresh or not os.path.isdir(out):
            shutil.rmtree(out, ignore_errors=True)
            rewrite_res(name, os.path.join(d, "res"), out)
        libs.append(out)
    app_res = os.path.join(BASE, "src/main/res")
    gen = os.path.join(T, "generated-sources/r")
    stamp = tree_hash([app_res, MANIFEST]) + str(fresh) + " ".join(libs)
    stamp_file = os.path.join(T, "aapt.stamp")
    if os.path.exists(stamp_file) and open(stamp_file).read() == stamp and not fresh:
        return
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    sym = os.path.join(T, "aapt-symbols")
    os.makedirs(sym, exist_ok=True)
    assets = os.path.join(T, "merged-assets")
    shutil.rmtree(assets, ignore_errors=True)
    os.makedirs(assets)
    for name, d, test_only in aars:
        if not test_only and os.path.isdir(os.path.join(d, "assets")):
            shutil.copytree(os.path.join(d, "assets"), assets, dirs_exist_ok=True)
    if os.path.isdir(os.path.join(BASE, "src/main/assets")):
        shutil.copytree(os.path.join(BASE, "src/main/assets"), assets, dirs_exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", MANIFEST, "-I", ANDROID_JAR,
           "-J", gen, "-F", os.path.join(T, "resources.ap_"), "--output-text-symbols", sym,
           "-A", assets]
    for r in [app_res] + libs:
        if os.path.isdir(r):
            cmd += ["-S", r]
    res = subprocess.run(cmd, capture_output=True, text=True)
    if res.returncode != 0:
        sys.stderr.write(res.stdout + res.stderr)
        sys.exit("aapt failed")
    merged = {}
    for line in open(os.path.join(sym, "R.txt")):
        parts = line.split(" ", 3)
        merged[(parts[1], parts[2])] = line
    for name, d, test_only in aars:
        pkg = manifest_package(d)
        rtxt = os.path.join(d, "R.txt")
        if test_only or not pkg or pkg == APP_PKG or not os.path.exists(rtxt):
            continue
        types = {}
        for line in open(rtxt):
            parts = line.split(" ", 3)
            if len(parts) < 3:
                continue
            full = merged.get((parts[1], parts[2]))
            if full:
                types.setdefault(parts[1], []).append(full)
        if not types:
            continue
        write_r(gen, pkg, types)
    write_build_config(gen)
    open(stamp_file, "w").write(stamp)


def write_r(gen, pkg, types):
    d = os.path.join(gen, *pkg.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "R.java"), "w") as out:
        out.write("package %s;\n\npublic final class R {\n" % pkg)
        for t in sorted(types):
            out.write("  public static final class %s {\n" % t)
            for line in types[t]:
                kind, _, name, value = line.rstrip("\n").split(" ", 3)
                if kind == "int[]":
                    out.write("    public static final int[] %s = %s;\n" % (name, value))
                else:
                    out.write("    public static final int %s = %s;\n" % (name, value))
            out.write("  }\n")
        out.write("}\n")


def write_build_config(gen):
    d = os.path.join(gen, *APP_PKG.split("."))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "BuildConfig.java"), "w") as out:
        out.write("package %s;\n\npublic final class BuildConfig {\n"
                  "  public static final String APPLICATION_ID = \"%s\";\n"
                  "  public static final String VERSION_NAME = \"%s\";\n}\n" % (APP_PKG, APP_PKG, VERSION))


def test_config():
    d = os.path.join(T, "test-classes/com/android/tools")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "test_config.properties"), "w") as out:
        out.write("android_merged_manifest=%s\n" % MANIFEST)
        out.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
        out.write("android_merged_assets=%s\n" % os.path.join(T, "merged-assets"))
        out.write("android_custom_package=%s\n" % APP_PKG)


if __name__ == "__main__":
    sources()
    aars, fresh = unpack_aars()
    resources(aars, fresh)
    test_config()
