#!/usr/bin/env python3
"""Does the Android build's part that Maven has no plug-in for here: puts the AARs' classes on the
class paths, merges the resources with Debian's aapt into the resource apk that Robolectric loads,
and writes the R classes of this project and of every library that reads its own R."""
import os, re, shutil, subprocess, sys, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.ralronia.aegis'


def unpack(aar, classes):
    x = os.path.join(T, 'aar-x', os.path.basename(aar)[:-4])
    if not os.path.isdir(x):
        with zipfile.ZipFile(aar) as z:
            z.extractall(x)
        libs = os.path.join(x, 'libs')
        jars = [os.path.join(libs, j) for j in sorted(os.listdir(libs))] if os.path.isdir(libs) else []
        for jar in [os.path.join(x, 'classes.jar')] + jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes)
    return x


def rewrite(src, dst):
    """Makes an AAR's compiled-for-aapt2 resources readable by aapt."""
    macros = {}
    for root, _, files in os.walk(src):
        for f in files:
            if root.split(os.sep)[-1].startswith('values'):
                text = open(os.path.join(root, f), encoding='utf-8').read()
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    for root, _, files in os.walk(src):
        folder = root.split(os.sep)[-1]
        for f in files:
            out = os.path.join(dst, os.path.relpath(root, src), f)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not f.endswith('.xml'):
                shutil.copy(os.path.join(root, f), out)
                continue
            text = open(os.path.join(root, f), encoding='utf-8').read()
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            text = text.replace('<attr name="android:lStar"/>', '')
            if folder.startswith('values'):
                text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
                text = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r'<attr \1', text)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            open(out, 'w', encoding='utf-8').write(text)


def symbols(path):
    """R.txt lines as {(type, name): (java type, value)}."""
    out = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(None, 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return out


def write_r(package, names, merged):
    by_type = {}
    for (kind, name), (jtype, _) in names.items():
        value = merged.get((kind, name))
        if value is None and '_android_' in name:
            value = merged.get((kind, name.replace('_android_', '_')))
        if value is None:
            value = (jtype, '{ }' if jtype == 'int[]' else '0')
        by_type.setdefault(kind, []).append((name, value))
    lines = ['package %s;' % package, 'public final class R {']
    for kind in sorted(by_type):
        lines.append('  public static final class %s {' % kind)
        for name, (jtype, value) in sorted(by_type[kind]):
            value = 'new int[] ' + value if jtype == 'int[]' else value
            lines.append('    public static final %s %s = %s;' % (jtype, name, value))
        lines.append('  }')
    lines.append('}')
    out = os.path.join(T, 'generated-sources', 'r', *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, 'w', encoding='utf-8').write('\n'.join(lines) + '\n')


def main():
    main_aars = sorted(os.path.join(T, 'aar', 'main', a) for a in os.listdir(os.path.join(T, 'aar', 'main')))
    test_only = sorted(os.path.join(T, 'aar', 'test', a) for a in os.listdir(os.path.join(T, 'aar', 'test'))
                       if not os.path.exists(os.path.join(T, 'aar', 'main', a)))
    unpacked = [unpack(a, os.path.join(T, 'classes')) for a in main_aars]
    for a in test_only:
        unpack(a, os.path.join(T, 'test-classes'))

    apk = os.path.join(T, 'resources.ap_')
    inputs = ['pom.xml', 'src/main/AndroidManifest.xml'] + [os.path.join(r, f) for r, _, fs in
                                                            os.walk('src/main/res') for f in fs]
    if not os.path.exists(apk) or max(map(os.path.getmtime, inputs)) > os.path.getmtime(apk):
        res_dirs = ['src/main/res']
        for x in unpacked:
            if os.path.isdir(os.path.join(x, 'res')) and os.listdir(os.path.join(x, 'res')):
                dst = os.path.join(T, 'res', os.path.basename(x))
                if not os.path.isdir(dst):
                    rewrite(os.path.join(x, 'res'), dst)
                res_dirs.append(dst)
        gen = os.path.join(T, 'aapt')
        os.makedirs(gen, exist_ok=True)
        cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '--max-res-version', '29', '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK,
               '-J', gen, '--output-text-symbols', gen, '-F', apk]
        for d in res_dirs:
            cmd += ['-S', d]
        subprocess.run(cmd, check=True)
        merged = symbols(os.path.join(gen, 'R.txt'))
        write_r(PACKAGE, merged, merged)
        packages = {}
        for x in unpacked:
            rtxt = os.path.join(x, 'R.txt')
            if os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0:
                package = re.search(r'package="([^"]+)"', open(os.path.join(x, 'AndroidManifest.xml')).read()).group(1)
                packages.setdefault(package, {}).update(symbols(rtxt))
        for package, names in packages.items():
            write_r(package, names, merged)

    config = os.path.join(T, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, 'w').write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (
        os.path.abspath('src/main/AndroidManifest.xml'), os.path.abspath(apk), PACKAGE))


if __name__ == '__main__':
    os.chdir(os.path.join(os.path.dirname(os.path.abspath(sys.argv[0])), '..'))
    main()
