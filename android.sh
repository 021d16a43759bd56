#!/bin/sh
# Android steps of `mvn test`, run by exec-maven-plugin (arg 1: ${java.home}). Files go to target/:
# the AARs listed at the end, fetched by a nested Maven, unpacked with their classes in target/classes;
# R classes and resources.ap_ from aapt; native/libgame.so (the engine stand-in, stubs/engine.c) from gcc.
# The list (group:artifact:version, ":jar" for jars) is flat and complete (highest version of each, as Gradle picks): androidx POMs name AARs
# without <type>aar</type> and pin exact ranges, so Maven's transitive resolution of them fails.
set -e
command -v aapt >/dev/null || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res; }
A=target/aar C=target/classes
mkdir -p $A $C target/gen target/native
[ -f $A/done ] || {
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.6.1</version><configuration><outputDirectory>.</outputDirectory><artifactItems>'
    sed -n '/^#DEPS/,$s#^\([^:]*\):\([^:]*\):\([^:]*\):*\(.*\)$#<artifactItem><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4aar</type></artifactItem>#p' "$0" | sed 's#jaraar#jar#'
    echo '</artifactItems></configuration></plugin></plugins></build></project>'; } > $A/pom.xml
  mvn -B -q -f $A/pom.xml dependency:copy
  touch $A/done
}
S= P=
for f in $A/*.jar; do unzip -qo $f -d $C; done
for f in $A/*.aar; do
  d=${f%.aar}; unzip -qo $f -d $d; unzip -qo $d/classes.jar -d $C
  [ -d $d/res ] || continue
  # aapt v1 (Android 10) knows neither <id name=".."/> nor android:lStar (API 31)
  sed -i -e 's#<id name=#<item type="id" name=#' -e '/android:lStar/d' $d/res/values*/*.xml 2>/dev/null || true
  S="$S -S $d/res" P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J target/gen -F target/resources.ap_
javac -nowarn -d $C $(find target/gen -name R.java)
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" -o target/native/libgame.so stubs/*.c
exit 0
#DEPS
androidx.activity:activity:1.9.3
androidx.activity:activity-compose:1.9.3
androidx.activity:activity-ktx:1.9.3
androidx.annotation:annotation-experimental:1.4.1
androidx.annotation:annotation-jvm:1.8.1:jar
androidx.arch.core:core-common:2.2.0:jar
androidx.arch.core:core-runtime:2.2.0
androidx.autofill:autofill:1.0.0
androidx.collection:collection-jvm:1.4.4:jar
androidx.collection:collection-ktx:1.4.4:jar
androidx.compose.animation:animation-android:1.7.6
androidx.compose.animation:animation-core-android:1.7.6
androidx.compose.foundation:foundation-android:1.7.6
androidx.compose.foundation:foundation-layout-android:1.7.6
androidx.compose.material:material-icons-core-android:1.6.0
androidx.compose.material:material-ripple-android:1.7.0
androidx.compose.material3:material3-android:1.3.1
androidx.compose.runtime:runtime-android:1.7.6
androidx.compose.runtime:runtime-saveable-android:1.7.6
androidx.compose.ui:ui-android:1.7.6
androidx.compose.ui:ui-geometry-android:1.7.6
androidx.compose.ui:ui-graphics-android:1.7.6
androidx.compose.ui:ui-test-android:1.7.6
androidx.compose.ui:ui-test-junit4-android:1.7.6
androidx.compose.ui:ui-text-android:1.7.6
androidx.compose.ui:ui-tooling-preview-android:1.7.6
androidx.compose.ui:ui-unit-android:1.7.6
androidx.compose.ui:ui-util-android:1.7.6
androidx.concurrent:concurrent-futures:1.1.0:jar
androidx.core:core:1.13.1
androidx.core:core-ktx:1.13.1
androidx.customview:customview:1.0.0
androidx.customview:customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.3.0
androidx.fragment:fragment:1.8.5
androidx.graphics:graphics-path:1.0.1
androidx.interpolator:interpolator:1.0.0
androidx.lifecycle:lifecycle-common-java8:2.8.7:jar
androidx.lifecycle:lifecycle-common-jvm:2.8.7:jar
androidx.lifecycle:lifecycle-livedata:2.8.7
androidx.lifecycle:lifecycle-livedata-core:2.8.7
androidx.lifecycle:lifecycle-livedata-core-ktx:2.8.7
androidx.lifecycle:lifecycle-process:2.8.7
androidx.lifecycle:lifecycle-runtime-android:2.8.7
androidx.lifecycle:lifecycle-runtime-compose-android:2.8.7
androidx.lifecycle:lifecycle-runtime-ktx-android:2.8.7
androidx.lifecycle:lifecycle-viewmodel-android:2.8.7
androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7
androidx.loader:loader:1.0.0
androidx.profileinstaller:profileinstaller:1.3.1
androidx.savedstate:savedstate:1.2.1
androidx.savedstate:savedstate-ktx:1.2.1
androidx.startup:startup-runtime:1.1.1
androidx.test:annotation:1.0.1
androidx.test:core:1.5.0
androidx.test:monitor:1.8.0
androidx.test:runner:1.5.0
androidx.test.espresso:espresso-core:3.5.0
androidx.test.espresso:espresso-idling-resource:3.7.0
androidx.test.ext:junit:1.1.5
androidx.test.services:storage:1.4.2
androidx.tracing:tracing:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1
androidx.viewpager:viewpager:1.0.0
com.google.guava:listenablefuture:1.0:jar
org.hamcrest:hamcrest-library:1.3:jar
com.squareup:javawriter:2.1.1:jar
androidx.browser:browser:1.8.0
com.google.android.gms:play-services-basement:18.3.0
com.google.android.gms:play-services-tasks:18.1.0
com.google.errorprone:error_prone_annotations:2.26.0:jar
com.google.firebase:firebase-annotations:16.2.0:jar
com.google.firebase:firebase-common:21.0.0
com.google.firebase:firebase-common-ktx:21.0.0
com.google.firebase:firebase-components:18.0.0
com.google.firebase:firebase-installations:18.0.0
com.google.firebase:firebase-installations-interop:17.1.1
org.jetbrains.kotlinx:kotlinx-coroutines-play-services:1.8.1:jar
