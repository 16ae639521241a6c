package com.brariza.app;

public final class UpdateProgressTask implements Runnable {
    public final MainActivity.AndroidAgentBridge bridge;
    public final int percent;
    public final long done;
    public final long total;

    public UpdateProgressTask(MainActivity.AndroidAgentBridge bridge, int percent, long done, long total) {
        this.bridge = bridge;
        this.percent = percent;
        this.done = done;
        this.total = total;
    }

    public final void run() {
        this.bridge.showProgress(this.percent, this.done, this.total);
    }
}
