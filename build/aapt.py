#!/usr/bin/env python3
"""Links the app's resources with its libraries' into target/resources.ap_ and generates R.

Run by Maven in generate-sources, from the project's root, after maven-dependency-plugin has
copied the AARs to target/aar/{main,test} and android-all 14's jar to target/android-all-14.jar.
- Each AAR's classes.jar is unpacked into target/classes (test AARs into target/test-classes),
  since Maven puts no AAR on a class path.
- A copy of each library's res is rewritten into what Debian's aapt (v1) can parse.
- R classes are generated for every library package except androidx.fragment and the app,
  whose R.java files the sources hold.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = "target"
KEEP_OWN_R = {"androidx.fragment", "com.fenralio.app"}


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for n in names:
            with zipfile.ZipFile(z.open(n)) as jar:
                for member in jar.namelist():
                    if member.endswith(".class"):
                        jar.extract(member, dest)


def macros_of(res_dir):
    macros = {}
    for root, _, files in os.walk(res_dir):
        for f in files:
            if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                with open(os.path.join(root, f), encoding="utf-8") as fh:
                    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', fh.read()):
                        macros[name] = value.strip()
    # Macros may name other macros.
    for _ in range(10):
        for name, value in macros.items():
            if value.startswith("@macro/"):
                macros[name] = macros.get(value[len("@macro/"):], value)
    return macros


def rewrite(text, folder, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item format="fraction" name="\1" type="dimen">\2</item>', text)
    text = re.sub(r'<attr\b[^>]*name="android:[^"]*"[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)
    if folder.startswith("layout"):
        text = text.replace('"@id/', '"@+id/')
    return text


def copy_res(src, dest):
    macros = macros_of(src)
    for root, _, files in os.walk(src):
        folder = os.path.basename(root)
        out_dir = os.path.join(dest, os.path.relpath(root, src))
        os.makedirs(out_dir, exist_ok=True)
        for f in files:
            if f.endswith(".xml"):
                with open(os.path.join(root, f), encoding="utf-8") as fh:
                    text = rewrite(fh.read(), folder, macros)
                with open(os.path.join(out_dir, f), "w", encoding="utf-8") as fh:
                    fh.write(text)
            else:
                shutil.copy(os.path.join(root, f), os.path.join(out_dir, f))


def main():
    lib_root = os.path.join(TARGET, "aar-unpacked")
    shutil.rmtree(lib_root, ignore_errors=True)
    res_dirs, packages = [], []
    for kind, classes in (("main", "classes"), ("test", "test-classes")):
        aar_dir = os.path.join(TARGET, "aar", kind)
        for aar in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
            path = os.path.join(aar_dir, aar)
            unpack_classes(path, os.path.join(TARGET, classes))
            if kind != "main":
                continue
            with zipfile.ZipFile(path) as z:
                manifest = z.read("AndroidManifest.xml").decode("utf-8")
                package = re.search(r'package="([^"]+)"', manifest).group(1)
                unpacked = os.path.join(lib_root, aar[:-len(".aar")])
                res = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
                z.extractall(unpacked, res)
            if res:
                copy_res(os.path.join(unpacked, "res"), os.path.join(unpacked, "res-aapt"))
                res_dirs.append(os.path.join(unpacked, "res-aapt"))
            if package not in KEEP_OWN_R:
                packages.append(package)

    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", os.path.join(TARGET, "android-all-14.jar"),
            "-F", os.path.join(TARGET, "resources.ap_"), "-J", r_dir,
            "--extra-packages", ":".join(sorted(set(packages)))]
    if subprocess.call(cmd) != 0:
        sys.exit("aapt failed")
    for own in KEEP_OWN_R:
        generated = os.path.join(r_dir, *own.split("."), "R.java")
        if os.path.exists(generated):
            os.remove(generated)


if __name__ == "__main__":
    main()
