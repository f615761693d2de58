/*
 * Resolves one host name and reports the outcome as a "dns" ProbeResult. execute() runs the lookup
 * on its calling thread and stores the result in the inherited field before calling finish().
 */
package com.sysaren.linkme.lib.biswifi.module.netprobe;

import java.net.InetAddress;
import java.net.UnknownHostException;

class DnsProbe extends ProbeTask {

    private String target;

    DnsProbe(String target, ProbeListener listener) {
        super(listener);
        this.target = target;
    }

    private ProbeResult lookup() {
        long startTime = System.currentTimeMillis();
        InetAddress address = null;
        try {
            address = InetAddress.getByName(target);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        ProbeResult result = null;
        if (address != null) {
            // The timestamp marks completion, while duration spans the whole lookup.
            result = new ProbeResult("dns", System.currentTimeMillis(), true);
            result.put("target", target);
            result.put("address", address.getHostAddress());
            result.put("duration", System.currentTimeMillis() - startTime);
        } else {
            result = new ProbeResult("dns", System.currentTimeMillis(), false);
            result.put("target", target);
        }
        return result;
    }

    @Override
    protected void execute() {
        result = lookup();
        finish();
    }

}
