// Stand-in for React Native's soft-exception logger (part of the host that runs the JS screens):
// the host reports a non-fatal exception here instead of rethrowing it, and the logger hands it to
// every listener that was added.
package com.facebook.react.bridge

import java.util.concurrent.CopyOnWriteArrayList

object ReactSoftExceptionLogger {
  interface ReactSoftExceptionListener {
    fun logSoftException(category: String, cause: Throwable)
  }

  private val listeners = CopyOnWriteArrayList<ReactSoftExceptionListener>()

  fun addListener(listener: ReactSoftExceptionListener) {
    listeners.add(listener)
  }

  fun logSoftException(category: String, cause: Throwable) {
    for (l in listeners) l.logSoftException(category, cause)
  }
}
