@rem STIG update launcher
@rem Every gradlew command runs through the STIG updater, gradle\stig-update.jar: gradlew stigUpdate runs the
@rem update, any other command runs the Gradle wrapper from it. APP_HOME ends with a backslash, hence the dot.
set STIG_LAUNCHER_JAR=%APP_HOME%\gradle\stig-update.jar
set STIG_LAUNCHER_PREFIX="%APP_HOME%." --gradle
for %%A in (%*) do (
    if "%%~A"=="stigUpdate" set STIG_LAUNCHER_PREFIX="%APP_HOME%."
    if "%%~A"==":stigUpdate" set STIG_LAUNCHER_PREFIX="%APP_HOME%."
)
@rem End STIG update launcher
