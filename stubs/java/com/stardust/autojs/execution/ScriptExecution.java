// Stand-in for the automation engine's ScriptExecution (served by no registry): one run of a script
// on a thread of its own, after the delay, loopTimes times with the interval between.
package com.stardust.autojs.execution;

import android.util.Log;

import com.stardust.autojs.engine.ScriptEngine;
import com.stardust.autojs.script.ScriptSource;

import java.util.Collection;

public class ScriptExecution extends Thread {
    private final ScriptSource source;
    private final ExecutionConfig config;
    private final Collection<ScriptExecution> running;
    private final ScriptEngine engine = new ScriptEngine(this);

    public ScriptExecution(ScriptSource source, ExecutionConfig config, Collection<ScriptExecution> running) {
        this.source = source;
        this.config = config;
        this.running = running;
    }

    public ScriptSource getSource() {
        return source;
    }

    public ScriptEngine getEngine() {
        return engine;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(config.delay);
            for (int i = 0; i < config.loopTimes && !engine.isStopped(); i++) {
                if (i > 0) {
                    Thread.sleep(config.interval);
                }
                engine.execute(source);
            }
        } catch (Throwable e) {
            if (!engine.isStopped()) {
                Log.e("ScriptExecution", "Script failed: " + e);
            }
        } finally {
            running.remove(this);
        }
    }
}
