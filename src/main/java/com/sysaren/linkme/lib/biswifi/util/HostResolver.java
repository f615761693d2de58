/*
 * Resolves a host name to an IP address on a background thread, waiting only as long as the caller
 * allows. The constructor reduces an http or https URL to its host. resolve starts the lookup and
 * blocks up to the timeout. getHostAddress then returns whatever address has been stored by that
 * point, or null.
 */
package com.sysaren.linkme.lib.biswifi.util;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class HostResolver {
    private String hostname;
    private InetAddress address;

    public HostResolver(String host) {
        if (host == null)
            throw new IllegalArgumentException("hostname is negative");

        // Only these two URL prefixes are parsed, case-insensitively; any other input is used as
        // the host name unchanged.
        if ((host.toLowerCase().startsWith("http://")) || (host.toLowerCase().startsWith("https://"))) {
            try {
                this.hostname = new URL(host).getHost();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("hostname is negative");
            }
        } else {
            this.hostname = host;
        }
    }

    /**
     * The setter and getter are synchronized so that an address stored by the lookup thread is
     * seen by the calling thread.
     */
    private synchronized void setAddress(InetAddress address) {
        this.address = address;
    }

    public synchronized String getHostAddress() {
        if (this.address != null) {
            return this.address.getHostAddress();
        }
        return null;
    }

    public void resolve(final long timeoutMills, final boolean retry) throws InterruptedException {
        Thread resolvThread = new Thread(new Runnable() {
            public void run() {
                try {
                    InetAddress ip = InetAddress.getByName(HostResolver.this.hostname);
                    HostResolver.this.setAddress(ip);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    // With retry set, one more lookup runs after a 500 ms pause; if it also fails,
                    // the address stays unset.
                    if (retry) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                        }
                        try {
                            InetAddress ip = InetAddress.getByName(HostResolver.this.hostname);
                            HostResolver.this.setAddress(ip);
                        } catch (UnknownHostException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        });
        resolvThread.start();
        // A timeout of zero or less becomes join(0), which waits until the thread ends. After a
        // timeout the lookup keeps running and may still set the address later.
        resolvThread.join(timeoutMills <= 0L ? 0L : timeoutMills);
    }
}
