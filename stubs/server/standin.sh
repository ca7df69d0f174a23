#!/bin/bash
# Starts and stops the stand-in server (stubs/server/StandInServer.java) that answers, on 127.0.0.1:443, for the
# game's user centre, update server, channel report and WeChat's OAuth. Run from the repository root:
#   stubs/server/standin.sh start    # makes target/standin/ (key store, hosts file, APK), starts, waits for the port
#   stubs/server/standin.sh stop
# Environment: STANDIN_LATEST_VERSION (default 2): the update check offers an update below it;
#              STANDIN_CLOCK (optional, ISO-8601 instant): the server clock starts there (minor play window).
# A JVM reaches it with: -Djdk.net.hosts.file=target/standin/hosts -Djavax.net.ssl.trustStore=target/standin/standin.p12
#   -Djavax.net.ssl.trustStorePassword=standin -Djavax.net.ssl.trustStoreType=PKCS12
set -e

DIR=target/standin
PORT=443
HOSTS="p68-uc.gameserver.example api.game.example p68-uc.service.example update.example api.weixin.qq.com"

running() {
    [ -f "$DIR/server.pid" ] && kill -0 "$(cat "$DIR/server.pid")" 2>/dev/null
}

port_open() {
    (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null
}

start() {
    if running; then
        echo "stand-in server already running (pid $(cat "$DIR/server.pid"))"
        return 0
    fi
    if port_open; then
        echo "port $PORT on 127.0.0.1 is already in use" >&2
        return 1
    fi
    mkdir -p "$DIR"
    if [ ! -f "$DIR/standin.p12" ]; then
        SAN=$(printf 'dns:%s,' $HOSTS)
        keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
            -keystore "$DIR/standin.p12" -storepass standin -keypass standin -dname CN=standin \
            -ext "SAN=${SAN%,}" >/dev/null 2>&1 || { echo "keytool failed" >&2; return 1; }
    fi
    if [ ! -f "$DIR/hosts" ]; then
        for h in $HOSTS; do echo "127.0.0.1 $h"; done > "$DIR/hosts"
    fi
    if [ -f target/resources.ap_ ]; then
        cp target/resources.ap_ "$DIR/xiyou.apk"
    elif [ ! -f "$DIR/xiyou.apk" ]; then
        echo "stand-in APK: no build resource package (target/resources.ap_) was found" > "$DIR/xiyou.apk"
    fi
    set -- --port "$PORT" --keystore "$DIR/standin.p12" --storepass standin --apk "$DIR/xiyou.apk" \
        --log "$DIR/server.log" --latest-version "${STANDIN_LATEST_VERSION:-2}"
    if [ -n "$STANDIN_CLOCK" ]; then
        set -- "$@" --clock "$STANDIN_CLOCK"
    fi
    nohup java stubs/server/StandInServer.java "$@" > "$DIR/server.out" 2>&1 &
    echo $! > "$DIR/server.pid"
    i=0
    while ! port_open; do
        if ! running || [ $i -ge 120 ]; then
            echo "stand-in server did not start; see $DIR/server.out" >&2
            cat "$DIR/server.out" >&2
            stop
            return 1
        fi
        i=$((i + 1))
        sleep 0.5
    done
    echo "stand-in server running on 127.0.0.1:$PORT (pid $(cat "$DIR/server.pid")), log $DIR/server.log"
}

stop() {
    if running; then
        pid=$(cat "$DIR/server.pid")
        kill "$pid"
        i=0
        while kill -0 "$pid" 2>/dev/null && [ $i -lt 20 ]; do
            i=$((i + 1))
            sleep 0.25
        done
        echo "stand-in server stopped (pid $pid)"
    fi
    rm -f "$DIR/server.pid"
}

case "$1" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
