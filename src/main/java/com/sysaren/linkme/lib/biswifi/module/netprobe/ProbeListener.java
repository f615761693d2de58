package com.sysaren.linkme.lib.biswifi.module.netprobe;

interface ProbeListener {
    void onProbeResult(ProbeResult result);
}
