#!/usr/bin/env bash
# Starts Debian's Eclipse 4.26 IDE workbench with this plug-in installed, as PDE's "Run As > Eclipse Application" does.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
eclipse=$PWD/target/eclipse
rm -rf "$eclipse/configuration"
mkdir -p "$eclipse/configuration" "$eclipse/plugins"
for artifact in org.osgi:org.osgi.service.event:1.4.1 org.osgi:org.osgi.service.prefs:1.1.2 \
		org.osgi:org.osgi.util.promise:1.2.0 org.osgi:org.osgi.util.function:1.2.0 \
		org.bouncycastle:bcprov-jdk18on:1.72 org.bouncycastle:bcpg-jdk18on:1.72 \
		org.eclipse.platform:org.eclipse.swt:3.122.0 org.eclipse.platform:org.eclipse.swt.gtk.linux.$(uname -m):3.122.0; do
	mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=$artifact -DoutputDirectory="$eclipse/plugins"
done
bundles=
for jar in /usr/lib/eclipse/plugins/*.jar "$eclipse"/plugins/*.jar "$PWD"/target/solnorex-*.jar \
		/usr/share/java/{org.apache.felix.scr,atinject-jsr330-api,geronimo-annotation-1.3-spec,icu4j,jna,jna-platform,xml-apis-ext}.jar \
		/usr/share/java/{batik-css,batik-util,batik-i18n,batik-gui-util,commons-jxpath,commons-logging,servlet-api,xz}.jar; do
	case ${jar##*/} in
		org.eclipse.osgi_*|org.eclipse.equinox.launcher_*|org.eclipse.osgi.services_*) continue ;;
		org.eclipse.equinox.common_*|org.eclipse.equinox.event_*|org.apache.felix.scr.jar) start=@2:start ;;
		org.eclipse.core.runtime_*) start=@start ;;
		*) start= ;;
	esac
	bundles+=${bundles:+,}reference:file:$jar$start
done
cat > "$eclipse/configuration/config.ini" <<INI
osgi.framework=file:$(ls /usr/lib/eclipse/plugins/org.eclipse.osgi_*.jar)
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
osgi.bundles=$bundles
INI
cd "$eclipse"
exec java -jar /usr/lib/eclipse/plugins/org.eclipse.equinox.launcher_*.jar \
	-configuration "$eclipse/configuration" -data "$eclipse/workspace" -consoleLog -nosplash "$@"
