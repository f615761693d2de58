package com.sysaren.linkme.lib.biswifi.module.netprobe;

import java.net.InetAddress;

/**
 * Whether the host answers an echo within 3 s, and how long it took.
 */
class PingProbe extends ProbeTask {
    private final String target;

    PingProbe(String target, ProbeListener listener) {
        super(listener);
        this.target = target;
    }

    @Override
    protected void execute() {
        long startTime = System.currentTimeMillis();
        boolean reachable = false;
        String address = null;
        try {
            InetAddress inet = InetAddress.getByName(target);
            address = inet.getHostAddress();
            reachable = inet.isReachable(3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        result = new ProbeResult("ping", System.currentTimeMillis(), reachable);
        result.put("target", target);
        if (address != null) {
            result.put("address", address);
        }
        if (reachable) {
            result.put("duration", System.currentTimeMillis() - startTime);
        }
        finish();
    }
}
