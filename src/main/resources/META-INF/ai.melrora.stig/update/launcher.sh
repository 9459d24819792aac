# STIG update launcher
# Every ./gradlew command runs through the STIG updater, gradle/stig-update.jar: ./gradlew stigUpdate runs the
# update, any other command runs the Gradle wrapper from it (with proxy advice when the download fails).
stig_launcher_jar=$APP_HOME/gradle/stig-update.jar
stig_launcher_update=
for stig_launcher_argument
do
    case $stig_launcher_argument in
        stigUpdate|:stigUpdate) stig_launcher_update=true ;;
    esac
done
if [ -n "$stig_launcher_update" ]
then
    set -- "$APP_HOME" "$@"
else
    set -- "$APP_HOME" --gradle "$@"
fi
# End STIG update launcher
