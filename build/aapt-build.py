#!/usr/bin/env python3
"""Does for Maven what the Android Gradle plugin would do with the AARs in
target/aars (put there by maven-dependency-plugin):
  1. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes;
  2. copies each AAR's res/ to target/aar-res/NAME, rewritten so that aapt1 reads it;
  3. runs aapt1: target/resources.ap_ (for Robolectric) and the R.java of every
     library package (target/generated-sources/aapt), compiled into target/classes;
     the app's own R.java is checked in, so aapt's copy is only compared with it;
  4. writes target/test-classes/com/android/tools/test_config.properties.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(BASE, 'src/main/res')
ASSETS = os.path.join(BASE, 'src/main/assets')
CLASSES = os.path.join(TARGET, 'classes')
AAR_RES = os.path.join(TARGET, 'aar-res')
GEN = os.path.join(TARGET, 'generated-sources/aapt')
APK = os.path.join(TARGET, 'resources.ap_')
# aapt1 requires type 0x01 to be attr ("First type is not attr!"), so R.java's anim id 0x7f01002c
# can't be pinned; aapt gives it 0x7f02002c. No code reads R.anim.pulse_glow by its number.
UNPINNABLE = {'anim.pulse_glow'}


def package_of(manifest_text):
    return re.search(r'\bpackage="([^"]+)"', manifest_text).group(1)


def unpack_jar(data, dest):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for e in jar.infolist():
            n = e.filename
            if e.is_dir() or n == 'META-INF/MANIFEST.MF' or n.endswith('module-info.class'):
                continue
            out = os.path.join(dest, n)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(jar.read(e))


def api_level(folder):  # 'values-night-v31' -> 31
    m = re.search(r'-v(\d+)$', folder)
    return int(m.group(1)) if m else 0


def fix_values(t):
    t = re.sub(r'\s*<macro name="[^"]*">.*?</macro>', '', t, flags=re.S)
    t = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', t)
    t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
               r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
    # constraintlayout declares some android: attrs twice, with a format: aapt1 refuses that
    t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', t)
    # android:lStar (API 31) is unknown to aapt1, but core's classes read the field
    # R.styleable.ColorStateListItem_android_lStar: an app attr named android_lStar gives
    # that field (it is never set, so the code falls back to app:lStar)
    t = re.sub(r'<attr name="android:lStar"\s*/>', '<attr format="float" name="android_lStar"/>', t)
    return t


def expand_macros(t, macros):
    for _ in range(10):
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
        if new == t:
            break
        t = new
    return t


def main():
    for d in (AAR_RES, GEN):
        shutil.rmtree(d, ignore_errors=True)
    os.makedirs(CLASSES, exist_ok=True)
    os.makedirs(GEN)  # aapt does not create it

    lib_res, lib_pkgs = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            pkg = package_of(z.read('AndroidManifest.xml').decode('utf-8'))
            for n in names:
                if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                    unpack_jar(z.read(n), CLASSES)
            res_entries = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            # R.txt lists the R fields the library's classes use: none, no R class needed
            needs_r = 'R.txt' in names and z.getinfo('R.txt').file_size > 0
            for n in res_entries:
                folder = n.split('/')[1]
                if api_level(folder) >= 31:  # aapt1 (API 29) rejects newer qualifiers/attrs
                    continue
                out = os.path.join(AAR_RES, name, n)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, 'wb') as f:
                    f.write(z.read(n))
        if res_entries:
            lib_res.append(os.path.join(AAR_RES, name, 'res'))
        if needs_r:
            lib_pkgs.append(pkg)

    # macros (material) are defined once and used everywhere: collect, then expand
    macros = {}
    xml_files = glob.glob(os.path.join(AAR_RES, '*', 'res', '*', '*.xml'))
    for p in xml_files:
        if '/values' in p:
            with open(p, encoding='utf-8') as f:
                for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', f.read(), re.S):
                    macros[m.group(1)] = m.group(2).strip()
    for p in xml_files:
        with open(p, encoding='utf-8') as f:
            t = f.read()
        folder = os.path.basename(os.path.dirname(p))
        new = expand_macros(t, macros)
        if folder.startswith('values'):
            new = fix_values(new)
        if folder.startswith('layout'):
            new = new.replace('"@id/', '"@+id/')
        if new != t:
            with open(p, 'w', encoding='utf-8') as f:
                f.write(new)

    app_pkg = package_of(open(MANIFEST, encoding='utf-8').read())
    extra = sorted(set(lib_pkgs) - {app_pkg})
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', MANIFEST, '-I', FRAMEWORK, '-A', ASSETS, '-S', APP_RES]
    for r in lib_res:
        cmd += ['-S', r]
    cmd += ['-F', APK, '-J', GEN, '--extra-packages', ':'.join(extra)]
    subprocess.run(cmd, check=True)

    # the app's R is a checked-in source with fixed ids (pinned by res/values/public.xml):
    # make sure aapt agrees with it, then drop aapt's copy
    rel = os.path.join(*app_pkg.split('.'), 'R.java')
    generated = os.path.join(GEN, rel)
    checked_in = os.path.join(BASE, 'src/main/java', rel)
    if os.path.exists(checked_in):
        field = re.compile(r'class (\w+)|int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)')
        def ids(path):
            out, cls = {}, None
            for m in field.finditer(open(path, encoding='utf-8').read()):
                if m.group(1):
                    cls = m.group(1)
                else:
                    out[cls + '.' + m.group(2)] = int(m.group(3), 0)
            return out
        want, got = ids(checked_in), ids(generated)
        bad = [f'{k}: R.java 0x{v:08x}, aapt {"0x%08x" % got[k] if k in got else "missing"}'
               for k, v in want.items() if got.get(k) != v and k not in UNPINNABLE]
        if bad:
            sys.exit('checked-in R.java disagrees with aapt (fix res/values/public.xml):\n  '
                     + '\n  '.join(bad))
        os.remove(generated)

    # library R classes: compiled here straight into target/classes, so that neither
    # kotlinc nor javac has to parse ~60 MB of R.java sources
    r_files = glob.glob(os.path.join(GEN, '**', 'R.java'), recursive=True)
    subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-d', CLASSES] + r_files, check=True)

    cfg = os.path.join(TARGET, 'test-classes/com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(cfg), exist_ok=True)
    with open(cfg, 'w') as f:
        f.write(f'android_merged_manifest={MANIFEST}\n'
                f'android_resource_apk={APK}\n'
                f'android_custom_package={app_pkg}\n')
    print(f'aapt-build: {len(lib_res)} res dirs, R for {len(extra)} library packages')


if __name__ == '__main__':
    main()
