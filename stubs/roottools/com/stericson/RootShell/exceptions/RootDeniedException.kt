// Stand-in for the RootTools/RootShell library, which no registry serves: thrown when root access
// is refused, which in this stand-in is always.
package com.stericson.RootShell.exceptions

class RootDeniedException(message: String? = null) : Exception(message)
