#!/bin/sh
# Fetches the libraries (Coursier, through mvn), compiles src/main and stubs/ with kapt (Room) and Compose, runs the Robolectric test.
set -e
T=$PWD/target C=~/.m2/repository/io/get-coursier/coursier-cli_2.13/2.1.24/coursier-cli_2.13-2.1.24
rm -rf $T; mkdir -p $T/a
mvn -q dependency:get -Dartifact=io.get-coursier:coursier-cli_2.13:2.1.24
mvn -q dependency:build-classpath -f $C.pom -Dmdep.outputFile=$T/cs
f() { java -cp $C.jar:$(cat $T/cs) coursier.cli.Coursier fetch -q --reconciliation '*:*:relaxed' -A aar,jar,bundle "$@"; }
mvn -q org.apache.maven.plugins:maven-dependency-plugin:2.8:get -Dtransitive=false -Dartifact=com.patrykandpatrick.vico:compose:2.0.0-alpha.28:aar -Ddest=$T/v.aar
f androidx.activity:activity-compose:1.9.3 androidx.compose.foundation:foundation:1.7.0 androidx.room:room-runtime:2.8.4 com.patrykandpatrick.vico:core:2.0.0-alpha.28 androidx.test:monitor:1.8.0 org.robolectric:robolectric:4.18.1 junit:junit:4.13.2 --intransitive org.robolectric:android-all:15-robolectric-14663667-2 -V org.robolectric:nativeruntime-dist-compat:1.0.19 >$T/l
n=0
for a in $T/v.aar $(grep aar$ $T/l); do
  n=$((n+1)) d=$T/a/$n
  unzip -qo $a classes.jar R.txt AndroidManifest.xml -d $d 2>&- || :
  # Library R classes, ids only, each id an application id of its own
  grep -qs ' id ' $d/R.txt && awk -v p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml) -v n=$n '$2=="id"{s=s "public static int " $3 "=" 2130706432+n*4096+NR ";"} END{print "package " p ";public class R{public static class id{" s "}}"}' $d/R.txt >$d/R.java
done
CP=$(find $T/a -name '*.jar' | tr '\n' :)$(grep jar$ $T/l | tr '\n' :)
K=$(f --classpath org.jetbrains.kotlin:kotlin-compiler:2.1.20)
k() { java -cp $K org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -cp $CP "$@"; }
k -language-version 1.9 -Xplugin=$(f --intransitive org.jetbrains.kotlin:kotlin-compose-compiler-plugin:2.1.20 --intransitive org.jetbrains.kotlin:kotlin-annotation-processing:2.1.20 | paste -sd,) -P $(printf '%s\n' aptMode=compile sources=$T/g classes=$T/c stubs=$T/s $(f androidx.room:room-compiler:2.8.4 | sed s/^/apclasspath=/) | sed s/^/plugin:org.jetbrains.kotlin.kapt3:/ | paste -sd,) -d $T/c src/main/java stubs
javac -nowarn -cp $T/c:$CP -d $T/c $(find $T/g $T/a -name '*.java')
CP=$T/c:$CP k -d $T/t src/test/java
java -Drobolectric.usePreinstrumentedJars=false -cp $T/t:$T/c:src/test/resources:$CP org.junit.runner.JUnitCore com.example.bloodpressureapp.MainActivityTest
