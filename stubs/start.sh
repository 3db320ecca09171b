#!/usr/bin/env bash
# Starts the servers that the tests and a local run use, and may be run again: Redis and MariaDB
# (Debian's packages, installed when missing), the database braravik with its user, and the
# FastDFS stand-in of FastdfsStandIn.java.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)

if ! command -v redis-server >/dev/null || ! command -v mariadbd >/dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q redis-server mariadb-server
fi

redis-cli ping >/dev/null 2>&1 || redis-server --bind 127.0.0.1 --port 6379 --daemonize yes
mariadb-admin ping >/dev/null 2>&1 || service mariadb start

mariadb <<SQL
CREATE DATABASE IF NOT EXISTS braravik DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'braravik'@'localhost' IDENTIFIED BY 'braravik';
CREATE USER IF NOT EXISTS 'braravik'@'127.0.0.1' IDENTIFIED BY 'braravik';
GRANT ALL ON braravik.* TO 'braravik'@'localhost';
GRANT ALL ON braravik.* TO 'braravik'@'127.0.0.1';
SQL

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if ! up 22122; then
	nohup java "$here/FastdfsStandIn.java" "${FASTDFS_DIR:-/tmp/fastdfs-standin}" > /tmp/fastdfs-standin.log 2>&1 &
	for i in $(seq 1 60); do
		up 22122 && up 23000 && break
		sleep 1
	done
fi
up 22122 && up 23000 && redis-cli ping >/dev/null && mariadb-admin ping >/dev/null
echo "start.sh: redis, mariadb and the FastDFS stand-in are up"
