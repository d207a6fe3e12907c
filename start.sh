#!/usr/bin/env bash
# Starts the Eclipse IDE workbench with the SolroTor bundles: ./start.sh
# "./start.sh test" runs the in-workbench tests instead (mvn verify calls it); it exits with the application's code.
set -e
cd "$(dirname "$0")"; root=$PWD
jars="platform/target/bundles/*.jar stubs/target/*.jar com.solrotor.eclipse.core/target/*.jar com.solrotor.eclipse.ui/target/*.jar"
work=target/run app=org.eclipse.ui.ide.workbench
if [ "$1" = test ]; then
  jars="$jars tests/runner/target/*.jar tests/bundle/target/*.jar"
  work=target/test app=com.solrotor.eclipse.testrunner.app
  rm -rf $work
fi
for j in $jars; do [ -e "$j" ] || { mvn -B -q install -DskipTests; break; }; done
rm -rf $work/configuration; mkdir -p $work/configuration  # no stale extension registry cache
[ -d $work/server ] || cp -r stubs/seed $work/server
{ # config.ini: every bundle by reference, the framework, the start levels of HOST.md (fragments are never started)
  printf osgi.bundles=
  for j in $jars; do
    case ${j##*/} in
      org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue;;
      org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) s=@2:start;;
      org.eclipse.core.runtime-*) s=@4:start;;
      *) s=;;
    esac
    printf '%sreference:file:%s%s' "$sep" "$root/$j" "$s"; sep=,
  done
  echo; echo osgi.bundles.defaultStartLevel=4
  echo osgi.framework=file:$root/$(ls platform/target/bundles/org.eclipse.osgi-*.jar)
  echo eclipse.application=$app
} > $work/configuration/config.ini
GDK_BACKEND=x11 NO_AT_BRIDGE=1 exec java -Xmx1g --add-modules=ALL-SYSTEM -Dscm.server.root=$root/$work/server \
  -Dsolrotor.seed=$root/stubs/seed -jar platform/target/bundles/org.eclipse.equinox.launcher-*.jar \
  -configuration $root/$work/configuration -data $root/$work/workspace -consoleLog -clean
