#!/usr/bin/env python3
"""The build steps Maven has no plugin for, run by pom.xml once the AARs are copied to target/aar/{main,test}.

1. Libraries: each AAR's classes (classes.jar, libs/*.jar) join target/classes or target/test-classes, so every
   compile and test class path holds them.
2. Sources: src/main/java less the files build/excluded-sources.txt lists, linked into target/sources/main,
   with the BuildConfig class an Android build generates.
3. Resources: Debian's aapt compiles src/main/res with every AAR's res into target/replica.ap_ (the resource
   package Robolectric reads), with a manifest that holds the libraries' components as an Android build merges
   them, and writes the R classes of the libraries' packages. The app's own R.java is committed: its ids are
   pinned by res/values/public.xml and checked here against what aapt assigns.
"""
import io, os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
framework = "/usr/share/android-framework-res/framework-res.apk"
android = "{http://schemas.android.com/apk/res/android}"


def sources():
    excluded = set()
    with open(os.path.join(base, "build", "excluded-sources.txt")) as f:
        for line in f:
            if line.strip() and not line.startswith("#"):
                excluded.add(line.split()[0])
    out = os.path.join(target, "sources", "main")
    shutil.rmtree(out, ignore_errors=True)
    root = os.path.join(base, "src", "main", "java")
    for folder, _, files in os.walk(root):
        for name in files:
            path = os.path.relpath(os.path.join(folder, name), base)
            if path in excluded:
                continue
            dest = os.path.join(out, os.path.relpath(os.path.join(folder, name), root))
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            os.link(os.path.join(folder, name), dest)
    # BuildConfig, as an Android build generates it for the app's package
    manifest = open(os.path.join(base, "src", "main", "AndroidManifest.xml")).read()
    code, version = re.search(r'versionCode="(\d+)"', manifest).group(1), re.search(r'versionName="([^"]+)"', manifest).group(1)
    with open(os.path.join(out, "tz", "co", "julio", "replica", "BuildConfig.java"), "w") as f:
        f.write("package tz.co.julio.replica;\n\npublic final class BuildConfig {\n"
                "  public static final boolean DEBUG = false;\n"
                '  public static final String APPLICATION_ID = "tz.co.julio.replica";\n'
                '  public static final String BUILD_TYPE = "release";\n'
                f"  public static final int VERSION_CODE = {code};\n"
                f'  public static final String VERSION_NAME = "{version}";\n}}\n')


def aars(scope):
    top = os.path.join(target, "aar", scope)
    return [os.path.join(top, name) for name in sorted(os.listdir(top)) if name.endswith(".aar")]


def libraries():
    for scope, out in (("main", "classes"), ("test", "test-classes")):
        stamp = os.path.join(target, out, ".aars")
        listed = "\n".join(aars(scope))
        if os.path.exists(stamp) and open(stamp).read() == listed:
            continue
        for aar in aars(scope):
            with zipfile.ZipFile(aar) as archive:
                for name in archive.namelist():
                    if name == "classes.jar" or re.fullmatch(r"libs/[^/]+\.jar", name):
                        with zipfile.ZipFile(io.BytesIO(archive.read(name))) as jar:
                            jar.extractall(os.path.join(target, out),
                                           [n for n in jar.namelist() if n != "META-INF/MANIFEST.MF"])
        open(stamp, "w").write(listed)


def library_res(archive, out):
    # aapt 1 reads neither the short form <id name="x"/> nor attributes newer than API 29 (android:lStar)
    for name in archive.namelist():
        if not name.startswith("res/") or name.endswith("/"):
            continue
        dest = os.path.join(out, name[4:])
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        data = archive.read(name)
        if name.endswith(".xml"):
            text = data.decode("utf-8")
            text = re.sub(r"<id name=", '<item type="id" name=', text)
            text = re.sub(r'\s*<item name="(android:)?lStar">[^<]*</item>', "", text)
            text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
            text = text.replace('<attr name="android:lStar"/>', "")
            data = text.encode("utf-8")
        open(dest, "wb").write(data)


def resources():
    import xml.etree.ElementTree as ET
    ET.register_namespace("android", android[1:-1])
    work = os.path.join(target, "aapt")
    shutil.rmtree(work, ignore_errors=True)
    manifest = ET.parse(os.path.join(base, "src", "main", "AndroidManifest.xml"))
    application = manifest.getroot().find("application")
    packages, folders = [], ["-S", os.path.join(base, "src", "main", "res")]
    for aar in aars("main") + aars("test"):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as archive:
            library = ET.fromstring(archive.read("AndroidManifest.xml"))
            packages.append(library.get("package"))
            for part in library.findall("application/*"):
                for key, value in part.attrib.items():
                    part.set(key, value.replace("${applicationId}", "tz.co.julio.replica"))
                application.append(part)
            if any(n.startswith("res/") and not n.endswith("/") for n in archive.namelist()):
                library_res(archive, os.path.join(work, "res", name))
                folders += ["-S", os.path.join(work, "res", name)]
    # Attributes newer than API 29's framework-res, which aapt 1 can't encode; Robolectric reads none of them
    for part in manifest.getroot().iter():
        for key in ("dataExtractionRules", "localeConfig", "foregroundServiceType"):
            part.attrib.pop(android + key, None)
    merged = os.path.join(work, "AndroidManifest.xml")
    manifest.write(merged, encoding="utf-8", xml_declaration=True)
    generated = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    assets = os.path.join(base, "src", "main", "assets")
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged, *folders, "-A", assets, "-I", framework,
                    "-F", os.path.join(target, "replica.ap_"), "-J", generated,
                    "--extra-packages", ":".join(sorted(set(packages)))], check=True)
    own = os.path.join(generated, "tz", "co", "julio", "replica", "R.java")
    committed = open(os.path.join(base, "src", "main", "java", "tz", "co", "julio", "replica", "R.java")).read()
    kind, assigned = None, {}
    for clazz, field, value in re.findall(r"class (\w+)|int (\w+)=(0x[0-9a-f]+)", open(own).read()):
        kind = clazz or kind
        if field:
            assigned[kind, field] = int(value, 16)
    for clazz, field, value in re.findall(r"class (\w+)|int (\w+) = (\d+)", committed):
        kind = clazz or kind
        if field and assigned.get((kind, field)) != int(value):
            sys.exit(f"R.{kind}.{field}: aapt assigns {assigned.get((kind, field))}, R.java holds {value}")
    os.remove(own)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=target/replica.ap_\nandroid_merged_assets=src/main/assets\n")


libraries()
sources()
resources()
