// Stand-in for the RootTools/RootShell library, which no registry serves: a command for a root
// shell. This stand-in never has root, so no Command is ever run and no callback is ever called.
package com.stericson.RootShell.execution

open class Command(val id: Int, vararg val command: String) {
    open fun commandOutput(id: Int, line: String?) {}

    open fun commandTerminated(id: Int, reason: String?) {}

    open fun commandCompleted(id: Int, exitcode: Int) {}
}
