package com.sysaren.linkme.lib.biswifi.module.netprobe;

/**
 * One probe. run() executes it on the calling thread; execute() fills result and calls finish(),
 * which hands it to the listener unless the probe was cancelled.
 */
abstract class ProbeTask {
    private final ProbeListener listener;
    private volatile boolean canceled;
    protected ProbeResult result;

    ProbeTask(ProbeListener listener) {
        this.listener = listener;
    }

    protected abstract void execute();

    protected void finish() {
        if (!canceled && listener != null) {
            listener.onProbeResult(result);
        }
    }

    void run() {
        if (!canceled) {
            execute();
        }
    }

    void cancel() {
        canceled = true;
    }
}
