/*
 * Base for the file transfer commands: it holds the FileManagerHandler that subclasses reach
 * through the protected field or the getter, while each subclass overrides execute(Bundle).
 */
package com.allaza.quabefen.network.filetransfer.commands;

import com.allaza.quabefen.network.Command;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;

public abstract class FileManagerCommand extends Command {

    protected FileManagerHandler fileManagerHandler;

    public FileManagerCommand(FileManagerHandler fileManagerHandler) {
        this.fileManagerHandler = fileManagerHandler;
    }

    public FileManagerHandler getFileManagerHandler() {
        return fileManagerHandler;
    }

    /**
     * Replaces the handler used by later executions, since subclasses read the field on each call.
     */
    public void setFileManagerHandler(FileManagerHandler fileManagerHandler) {
        this.fileManagerHandler = fileManagerHandler;
    }
}
