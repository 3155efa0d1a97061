// Stand-in for the RootTools/RootShell library, which no registry serves: a root shell. None is
// ever opened, since this stand-in never has root.
package com.stericson.RootShell.execution

class Shell
