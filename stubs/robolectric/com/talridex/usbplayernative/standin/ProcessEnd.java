/*
 * Stand-in for the native engine (libauaudioutils), not the real DSP or USB driver: the end of the
 * app's process. Robolectric resets its host between tests (named in
 * META-INF/services/org.robolectric.internal.ShadowProvider); as a process's end does, every
 * engine's clock thread stops then, also where the app's own ends did not delete its engine.
 */
package com.talridex.usbplayernative.standin;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public final class ProcessEnd implements ShadowProvider {
  @Override
  public void reset(ClassTracker classTracker) {
    try {
      Engine.endAll();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public String[] getProvidedPackageNames() {
    return new String[0];
  }

  @Override
  public Collection<Map.Entry<String, String>> getShadows() {
    return Collections.emptyList();
  }
}
