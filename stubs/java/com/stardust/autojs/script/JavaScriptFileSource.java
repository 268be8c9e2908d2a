// Stand-in for the automation engine's JavaScriptFileSource (served by no registry): a JavaScript file.
package com.stardust.autojs.script;

import java.io.File;

public class JavaScriptFileSource extends ScriptSource {
    private final File file;

    public JavaScriptFileSource(String path) {
        file = new File(path);
    }

    public File getFile() {
        return file;
    }
}
