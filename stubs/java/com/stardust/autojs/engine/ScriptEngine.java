// Stand-in for the automation engine's ScriptEngine (served by no registry): runs a JavaScript file
// in Rhino's interpreter on the thread it belongs to, until forceStop() ends it.
package com.stardust.autojs.engine;

import com.stardust.autojs.script.JavaScriptFileSource;
import com.stardust.autojs.script.ScriptSource;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.tools.shell.Global;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Runs scripts in Rhino's interpreter, the only mode that counts instructions; about every 1000 of
 * them a set stop flag throws an Error, ending loops that ignore interrupt().
 */
public class ScriptEngine extends ContextFactory {
    private final Thread thread;
    private volatile boolean stopped;

    public ScriptEngine(Thread thread) {
        this.thread = thread;
    }

    public void forceStop() {
        stopped = true;
        thread.interrupt();
    }

    public boolean isStopped() {
        return stopped;
    }

    public void execute(ScriptSource source) throws IOException {
        File file = ((JavaScriptFileSource) source).getFile();
        try (Reader reader = new FileReader(file)) {
            Context cx = enterContext();
            try {
                cx.evaluateReader(new Global(cx), reader, file.getPath(), 1, null);
            } finally {
                Context.exit();
            }
        }
    }

    @Override
    protected Context makeContext() {
        Context cx = super.makeContext();
        cx.setOptimizationLevel(-1);
        cx.setInstructionObserverThreshold(1000);
        return cx;
    }

    @Override
    protected void observeInstructionCount(Context cx, int instructionCount) {
        if (stopped) {
            throw new Error("script stopped");
        }
    }
}
