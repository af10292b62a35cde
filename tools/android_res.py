#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): the Android part that Maven can't do.

1. Unpacks the classes of every AAR that the dependency plugin copied to target/aars/{main,test}
   into target/classes and target/test-classes (Maven puts no AAR on a class path).
2. Rewrites a copy of each library's res/ into what Debian's aapt1 (Android 10) accepts.
3. Runs aapt over the app's manifest and res/ with the libraries' res/, writing target/resources.ap_
   (read by Robolectric) and the R classes of the library packages to target/generated-sources/r.
   The generated R of the app and of androidx.viewpager are dropped: the committed ones are compiled.
"""
import re
import shutil
import subprocess
import sys
import zipfile
from pathlib import Path

base = Path(sys.argv[1] if len(sys.argv) > 1 else ".").resolve()
framework = sys.argv[2] if len(sys.argv) > 2 else "/usr/share/android-framework-res/framework-res.apk"
target = base / "target"
APP_PACKAGE = "com.ixdavan.airlertliveboard"
COMMITTED_R = [APP_PACKAGE, "androidx.viewpager"]


def newest(paths):
    return max((p.stat().st_mtime for p in paths if p.exists()), default=0)


def unpack_classes(aars, out: Path):
    stamp = out / ".aar-classes"
    if stamp.exists() and stamp.stat().st_mtime >= newest(aars):
        return
    out.mkdir(parents=True, exist_ok=True)
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
            for name in jars:
                tmp = target / "aar-jar.tmp"
                tmp.write_bytes(z.read(name))
                with zipfile.ZipFile(tmp) as j:
                    for entry in j.namelist():
                        if not entry.endswith("/") and not entry.startswith("META-INF/MANIFEST"):
                            j.extract(entry, out)
                tmp.unlink()
    stamp.touch()


def api_level(folder: str) -> int:
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def rewrite_values(text: str, macros: dict) -> str:
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'\s*<attr\s+name="android:lStar"\s*/>', "", text)

    def framework_attr(m):
        return re.sub(r'\s+format="[^"]*"', "", m.group(0))

    text = re.sub(r'<attr\s[^>]*name="android:[^"]+"[^>]*/?>', framework_attr, text)

    def dedupe_styleable(m):
        seen = set()

        def once(a):
            name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
            if name in seen:
                return ""
            seen.add(name)
            return a.group(0)

        return re.sub(r'\s*<attr\s[^>]*?(?:/>|>.*?</attr>)', once, m.group(0), flags=re.S)

    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', dedupe_styleable, text, flags=re.S)
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    return text


def rewrite_res(aar: Path, out: Path) -> bool:
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not names:
            return False
        files = {n[4:]: z.read(n) for n in names if api_level(n.split("/")[1]) < 30}
    macros = {}
    for rel, data in files.items():
        if rel.startswith("values") and rel.endswith(".xml"):
            text = data.decode("utf-8")
            for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>([^<]*)</macro>', text):
                macros[m.group(1)] = m.group(2).strip()
    declared, used = set(), set()
    for rel, data in files.items():
        dest = out / rel
        dest.parent.mkdir(parents=True, exist_ok=True)
        if not rel.endswith(".xml"):
            dest.write_bytes(data)
            continue
        text = data.decode("utf-8")
        if rel.startswith("values"):
            text = re.sub(r'\s*<macro\s+name="[^"]+"\s*>[^<]*</macro>', "", text)
            text = rewrite_values(text, macros)
            declared.update(re.findall(r'<item\s+type="id"\s+name="([^"]+)"', text))
            declared.update(re.findall(r'<item\s+name="([^"]+)"\s+type="id"', text))
        else:
            for name, value in macros.items():
                text = text.replace("@macro/" + name, value)
        used.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', text))
        dest.write_text(text, encoding="utf-8")
    missing = sorted(used - declared)
    if missing:
        ids = "".join(f'  <item type="id" name="{n}"/>\n' for n in missing)
        (out / "values").mkdir(parents=True, exist_ok=True)
        (out / "values" / "zz_forward_ids.xml").write_text(f"<resources>\n{ids}</resources>\n", encoding="utf-8")
    return True


def aar_package(aar: Path) -> str:
    with zipfile.ZipFile(aar) as z:
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
    return re.search(r'package="([^"]+)"', manifest).group(1)


def link_resources(aars):
    manifest = base / "src/main/AndroidManifest.xml"
    app_res = base / "src/main/res"
    ap = target / "resources.ap_"
    inputs = list(app_res.rglob("*")) + [manifest, Path(__file__)] + aars
    if ap.exists() and ap.stat().st_mtime >= newest(inputs):
        return
    lib_res_root = target / "aar-res"
    shutil.rmtree(lib_res_root, ignore_errors=True)
    # Libraries that others build on come after them, so their resources lose to the overriding ones.
    order = ["material", "appcompat", "appcompat-resources"]
    aars = sorted(aars, key=lambda a: next((i for i, p in enumerate(order) if a.name.startswith(p + "-1")), len(order)))
    res_dirs, packages = [], []
    for aar in aars:
        packages.append(aar_package(aar))
        out = lib_res_root / aar.stem
        if rewrite_res(aar, out):
            res_dirs.append(out)
    # The copy aapt reads leaves out what the API 29 framework doesn't know.
    aapt_dir = target / "aapt"
    aapt_dir.mkdir(parents=True, exist_ok=True)
    text = manifest.read_text(encoding="utf-8")
    text = re.sub(r'\s+android:(foregroundServiceType|enableOnBackInvokedCallback)="[^"]*"', "", text)
    (aapt_dir / "AndroidManifest.xml").write_text(text, encoding="utf-8")
    gen = target / "generated-sources/r"
    shutil.rmtree(gen, ignore_errors=True)
    gen.mkdir(parents=True)
    extra = sorted(set(p for p in packages if p != APP_PACKAGE))
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", str(aapt_dir / "AndroidManifest.xml"),
           "-I", framework, "-S", str(app_res)]
    for d in res_dirs:
        cmd += ["-S", str(d)]
    cmd += ["--extra-packages", ":".join(extra), "-J", str(gen), "-F", str(ap)]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        if ap.exists():
            ap.unlink()
        sys.exit(result.returncode)
    for package in COMMITTED_R:
        (gen / package.replace(".", "/") / "R.java").unlink(missing_ok=True)
    for r in gen.rglob("R.java"):
        # aapt documents every styleable in javadoc: 118 MB that only slows the compilers down.
        text = re.sub(r"/\*\*.*?\*/", "", r.read_text(encoding="utf-8"), flags=re.S)
        m = re.search(r"public static final int ColorStateListItem_lStar\s*=\s*(\d+);", text)
        if m and "ColorStateListItem_android_lStar" not in text:
            text = text.replace(m.group(0), m.group(0) + " public static final int ColorStateListItem_android_lStar=" + m.group(1) + ";")
        r.write_text(text, encoding="utf-8")


def main():
    main_aars = sorted((target / "aars/main").glob("*.aar"))
    test_aars = sorted((target / "aars/test").glob("*.aar"))
    unpack_classes(main_aars, target / "classes")
    unpack_classes(test_aars, target / "test-classes")
    link_resources(main_aars)


main()
