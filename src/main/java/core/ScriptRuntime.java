/*
 * Holds one ScriptEngineService for the whole process, created when the class loads, so every
 * caller starts, lists and stops scripts through the same instance.
 */
package core;

import com.stardust.autojs.ScriptEngineService;

public class ScriptRuntime {
    private static final ScriptRuntime instance = new ScriptRuntime();

    private final ScriptEngineService scriptEngineService = new ScriptEngineService();

    public static ScriptRuntime getInstance() {
        return instance;
    }

    public ScriptEngineService getScriptEngineService() {
        return scriptEngineService;
    }
}
