#!/bin/sh
# Starts cfpm on the ColdFusion home that CFUSION_HOME names; build it first with mvn -B package.
dir=$(cd "$(dirname "$0")" && pwd)
exec java -DCFUSION_HOME="$CFUSION_HOME" -cp "$dir/target/cfpm.jar:$dir/target/lib/*" com.adobe.coldfusion.osgi.OSGICli "$@"
