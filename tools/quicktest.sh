#!/bin/bash
# Developer shortcut: re-runs tests against main classes already compiled in BUILD_DIR (by an earlier
# `mvn -Dbuild.dir=BUILD_DIR test-compile`), compiling only the tests. Usage: quicktest.sh BUILD_DIR TestClass[#method]
cd "$(dirname "$0")/.."
exec mvn -B -q -Dbuild.dir="$1" resources:testResources compiler:testCompile@java-test-compile surefire:test -Dtest="$2" -Dsurefire.failIfNoSpecifiedTests=false
