// Stand-in for the RootTools library, which no registry serves: a device that never has root.
// It never opens a shell nor runs a command on the machine it runs on.
package com.stericson.RootTools

import com.stericson.RootShell.exceptions.RootDeniedException
import com.stericson.RootShell.execution.Command
import com.stericson.RootShell.execution.Shell

object RootTools {
    /**
     * Fixed false here; real RootTools looks for su.
     */
    @JvmStatic
    fun isRootAvailable(): Boolean = false

    @JvmStatic
    fun isAccessGiven(): Boolean = false

    /** Always throws: no root shell can be had. */
    @JvmStatic
    @Throws(RootDeniedException::class)
    fun getShell(root: Boolean): Shell = throw RootDeniedException("Root access is not available")

    /** Runs nothing; unreachable in practice, since getShell never returns a shell. */
    @JvmStatic
    fun runShellCommand(shell: Shell, command: Command) {}
}
