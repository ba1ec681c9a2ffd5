#!/usr/bin/env bash
# Starts the Calculation Manager program (core.CalcMgrShell) on the stand-ins and the sample repository:
#   ./calcmgr.sh [-user name] [-password pw] [-repository folder] [-config file.properties] [command words...]
# The options default to -user admin -password password -repository target/repository, a copy of the sample
# repository sample/repository made at the first start. Without a command it reads
# commands from standard input (help lists them, quit ends). It builds the program first when target/classpath.txt
# is missing (mvn -B -q package -DskipTests writes it with target/classes).
cd "$(dirname "$0")" || exit 1
if [ ! -f target/classpath.txt ]; then
	mvn -B -q package -DskipTests || exit 1
fi
CP="target/classes:$(cat target/classpath.txt)"
# The stand-in of the MaxL shell essmsh, which common/cdf/MaxLFunctions starts from the PATH.
export PATH="$PWD/stubs/bin:$PATH"
PORT="${WEBTIER_PORT:-19080}"
if [ ! -d target/repository ]; then
	cp -r sample/repository target/repository || exit 1
fi

# The Planning/HFM web-tier stand-in (WEBTIER_PORT, default 19080), in the background for as long as the program
# runs, unless one already listens on the port.
if ! (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
	java -cp "$CP" webtier.WebTierServer "$PORT" stubs/data > target/webtier.log 2>&1 &
	WEBTIER=$!
	trap 'kill $WEBTIER 2>/dev/null; wait $WEBTIER 2>/dev/null' EXIT
	for i in $(seq 20); do
		(exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
		sleep 0.25
	done
fi

java -DWEBTIER_PORT="$PORT" -cp "$CP" com.brinera.calcmgr.core.CalcMgrShell \
	-user admin -password password -repository target/repository "$@"
