@echo off
rem Installs a downloaded update (the *.new files in this folder), then starts ET Manager again.
rem The updater runs from a copy of the jar so that ETManager.jar itself can be replaced.
copy /y ETManager.jar ETManager.updater.jar > nul
java -cp ETManager.updater.jar etm.update.Updater
del ETManager.updater.jar
start javaw -jar ETManager.jar
