#!/usr/bin/env bash
# ./run.sh test  : installs what is missing, starts the local servers, builds, runs all tests, stops the servers.
# ./run.sh start : the same servers, then the start example: the launcher under Robolectric, its screen
#                  saved as target/start.png and its texts printed.
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
ls -d /usr/lib/postgresql/*/bin >/dev/null 2>&1 || need+=(postgresql)
command -v curl >/dev/null || need+=(curl)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then apt-get update && apt-get install -y "${need[@]}"; fi
bash server/start.sh
trap 'bash server/stop.sh' EXIT
# Settings: the app's server addresses keep the code's values as defaults; these point them here.
settings=(-Dlaputa.parse.server=http://127.0.0.1:1337/parse/
  -Dlaputa.s3.endpoint=http://127.0.0.1:4569
  -Dlaputa.s3.bucketUrl=http://127.0.0.1:4569/sample-media-bucket/
  -Dlaputa.s3.accessKey=S3RVER -Dlaputa.s3.secretKey=S3RVER)
case "${1:-test}" in
  test) mvn -B clean test "${settings[@]}" ;;
  start) mvn -B clean test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false "${settings[@]}" ;;
  *) echo "usage: ./run.sh test|start"; exit 2 ;;
esac
