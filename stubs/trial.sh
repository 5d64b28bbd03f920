#!/usr/bin/env bash
# A trial shared world on this machine: a bare repository as the remote, seeded with the shipped
# data/current-host.txt and .gitignore and the stand-in server as world/paper.jar. Each call clones it
# as one machine's folder and starts the built program there. Usage: stubs/trial.sh [machine folder]
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
trial=$root/target/trial
if [ ! -d "$trial/remote.git" ]; then
  git init -q --bare "$trial/remote.git"
  git clone -q "$trial/remote.git" "$trial/seed"
  mkdir -p "$trial/seed/data" "$trial/seed/world"
  cp "$root/data/current-host.txt" "$trial/seed/data/"
  cp "$root/.gitignore" "$trial/seed/"
  cp "$root/target/paper.jar" "$trial/seed/world/"
  git -C "$trial/seed" add .
  git -C "$trial/seed" -c user.name=trial -c user.email=trial@localhost commit -qm "shared world"
  git -C "$trial/seed" push -q origin HEAD
fi
machine=$trial/${1:-machine1}
[ -d "$machine" ] || git clone -q "$trial/remote.git" "$machine"
cd "$machine" && java -jar "$root/target/app.jar"
