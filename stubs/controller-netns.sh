#!/usr/bin/env bash
# Makes the network namespace in which the access controller stand-in runs, as root; does nothing when it
# is already there. KoView32BitAC binds the controller's own port on this machine's stack, so the stand-in
# needs a stack of its own: a veth pair joins this side (10.211.0.1) to the controller's (10.211.0.2).
set -e
ip link show koview0 >/dev/null 2>&1 && exit 0
ip netns add koview-ac 2>/dev/null || true
ip link add koview0 type veth peer name koview1 netns koview-ac
ip addr add 10.211.0.1/24 dev koview0
ip link set koview0 up
ip -n koview-ac addr add 10.211.0.2/24 dev koview1
ip -n koview-ac link set koview1 up
ip -n koview-ac link set lo up
