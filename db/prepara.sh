#!/usr/bin/env bash
# Prepara MariaDB para lorvebex en esta máquina: instala mariadb-server (y xvfb para las
# pruebas) si faltan, arranca el servidor si no corre, y crea el usuario y ambas bases
# (lorvebex_local y lorvebex_linea) desde db/esquema.sql. Se puede correr las veces que sea.
set -euo pipefail
cd "$(dirname "$0")"
faltan=""
[ -x /usr/sbin/mariadbd ] || faltan="$faltan mariadb-server"
command -v xvfb-run >/dev/null || faltan="$faltan xvfb"
if [ -n "$faltan" ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q
    apt-get install -y -q $faltan
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start
fi
mariadb <<'SQL'
CREATE USER IF NOT EXISTS 'lorvebex'@'localhost' IDENTIFIED BY 'lorvebex';
GRANT ALL PRIVILEGES ON `lorvebex\_%`.* TO 'lorvebex'@'localhost';
CREATE DATABASE IF NOT EXISTS lorvebex_local;
CREATE DATABASE IF NOT EXISTS lorvebex_linea;
SQL
for base in lorvebex_local lorvebex_linea; do
    mariadb "$base" < esquema.sql
done
