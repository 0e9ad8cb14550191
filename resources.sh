#!/usr/bin/env bash
# Does for the build what the Android Gradle plugin would: puts the AARs' classes into target/classes,
# links the app's and the AARs' resources with Debian's aapt into the apk that Robolectric reads,
# and compiles the R classes (the app's, and one per library package with the merged ids).
set -e
t=target
rm -rf $t/res $t/gen
mkdir -p $t/res $t/classes $t/gen/txt $t/test-classes/com/android/tools
res=()
for a in $t/aar/*.aar; do
    d=$t/res/$(basename $a .aar)
    unzip -qo $a -d $d
    for j in $d/classes.jar $d/libs/*.jar; do
        [ -f $j ] && unzip -qo $j -d $t/classes
    done
    if [ -d $d/res ]; then
        # aapt v1 knows neither aapt2's <id> tag nor API 31's android:lStar
        find $d/res -path '*/values*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S $d/res)
    fi
    if [ -s $d/R.txt ]; then
        cat $d/R.txt >> $t/gen/txt/$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_ \
    -S src/main/res "${res[@]}" -A src/main/assets --output-text-symbols $t/gen
for f in $t/gen/txt/*; do
    p=$(basename $f)
    mkdir -p $t/gen/${p//.//}
    awk -v p=$p 'NR == FNR { v[$2 " " $3] = $3 " = " substr($0, index($0, $4)); t[$2 " " $3] = $1; next }
        ($2 " " $3) in v && !seen[$2 " " $3]++ { c[$2] = c[$2] "        public static " t[$2 " " $3] " " v[$2 " " $3] ";\n" }
        END { print "package " p ";\npublic final class R {"; for (k in c) print "    public static final class " k " {\n" c[k] "    }"; print "}" }' \
        $t/gen/R.txt $f > $t/gen/${p//.//}/R.java
done
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=de.fenlebex.android.tomapp\n' \
    "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
