#!/bin/sh
# Starts the Eclipse IDE workbench, the stand-in for the badge application, with this plug-in.
# Usage: releng/start.sh [providerId]; BADGE_HOME (default ~/.badge) holds configuration/ and workspace/.
set -e
cd "$(dirname "$0")"
home=${BADGE_HOME:-$HOME/.badge}
mvn -B -q -DskipTests package
plugins=$PWD/site/target/repository/plugins
mkdir -p "$home/configuration/.settings"
prefs=$home/configuration/.settings/badge.prefs
if [ -n "$1" ]; then echo "providerId=$1" > "$prefs"; else rm -f "$prefs"; fi
{
	printf 'osgi.bundles.defaultStartLevel=4\nosgi.bundles='
	for jar in "$plugins"/*.jar; do
		case ${jar##*/} in
		org.eclipse.osgi_*|org.eclipse.equinox.launcher_*) continue ;;
		org.apache.felix.scr_*|org.eclipse.equinox.common_*|org.eclipse.equinox.event_*) start=@2:start ;;
		org.eclipse.core.runtime_*) start=@start ;;
		*) start= ;;
		esac
		printf 'reference:file:%s%s,' "$jar" "$start"
	done
	echo
} > "$home/configuration/config.ini"
exec java -jar "$plugins"/org.eclipse.equinox.launcher_*.jar -clean -configuration "$home/configuration" \
	-data "$home/workspace" -application org.eclipse.ui.ide.workbench
