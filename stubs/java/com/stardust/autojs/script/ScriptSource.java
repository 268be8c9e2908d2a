// Stand-in for the automation engine's ScriptSource (served by no registry): a script to run.
package com.stardust.autojs.script;

public abstract class ScriptSource {
}
