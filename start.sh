#!/usr/bin/env bash
# Starts smartforms with every server it talks to: the Debian servers, the stand-ins of stubs/,
# then the program itself (mvn jetty:run, http://localhost:8080/smartforms/console/login.xsp).
set -euo pipefail
cd "$(dirname "$0")"

# Debian's servers (installed when missing)
need=()
command -v mosquitto >/dev/null || need+=(mosquitto)
command -v mosquitto_sub >/dev/null || need+=(mosquitto-clients)
command -v redis-server >/dev/null || need+=(redis-server)
command -v gcc >/dev/null || need+=(gcc)
command -v soffice >/dev/null || need+=(libreoffice-writer-nogui libreoffice-calc-nogui libreoffice-impress-nogui)
if [ ${#need[@]} -gt 0 ]; then sudo -n true 2>/dev/null && SUDO=sudo || SUDO=; $SUDO apt-get install -y -q "${need[@]}"; fi
pgrep -x mosquitto >/dev/null || mosquitto -d -p 1883
# LibreOffice headless for the Office-to-PDF preview (syscfg openOfficeIp=127.0.0.1, openOfficePort=8100)
pgrep -f 'soffice.*port=8100' >/dev/null || (soffice --headless --norestore --accept="socket,host=127.0.0.1,port=8100;urp;" >/dev/null 2>&1 &)
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes

# the stand-ins run from the compiled stubs/ source root
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
standin() { java -cp "$CP" "$@" & pids+=($!); }
# standin <main class> <args>   (one line each, added with their stand-in)
standin search.SearchStandIn 9200 tcp://localhost:1883
standin esb.EsbStandIn 9500 esbadmin esbpass stubs/esb
standin dmn.DmnServer 9460 stubs/dmn/tables
standin ldap.LdapServer 10389 stubs/ldap/smartforms.ldif
standin cas.CasServer 9440 ldap://localhost:10389
standin mail.MailServer 3025 3110
standin bpm.BpmStandIn 9080
standin scheduler.SchedulerStandIn 9081
standin apigateway.ApiGatewayStandIn 9480 http://localhost:8080/smartforms

# the regcode stand-in (built by the pom into target/native) on java.library.path
MAVEN_OPTS="${MAVEN_OPTS:-} -Djava.library.path=$PWD/target/native" mvn -B jetty:run "$@"
