// Stand-in for the automation engine's ExecutionConfig (served by no registry): when and how often a script runs.
package com.stardust.autojs.execution;

public class ExecutionConfig {
    long delay;
    int loopTimes = 1;
    long interval;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setLoopTimes(int loopTimes) {
        this.loopTimes = loopTimes;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }
}
