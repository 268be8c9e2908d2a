// Stand-in for the automation engine's ScriptEngineService (served by no registry): starts executions
// and lists them while they run.
package com.stardust.autojs;

import com.stardust.autojs.execution.ExecutionConfig;
import com.stardust.autojs.execution.ScriptExecution;
import com.stardust.autojs.script.ScriptSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each execute() starts its thread at once; the shared set lists it until its run ends, and
 * stopAll() force-stops a snapshot.
 */
public class ScriptEngineService {
    private final Set<ScriptExecution> executions = ConcurrentHashMap.newKeySet();

    public ScriptExecution execute(ScriptSource source, ExecutionConfig config) {
        ScriptExecution execution = new ScriptExecution(source, config, executions);
        executions.add(execution);
        execution.start();
        return execution;
    }

    public Collection<ScriptExecution> getScriptExecutions() {
        return new ArrayList<>(executions);
    }

    public void stopAll() {
        for (ScriptExecution execution : getScriptExecutions()) {
            execution.getEngine().forceStop();
        }
    }
}
