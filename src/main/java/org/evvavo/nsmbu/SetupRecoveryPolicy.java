package org.evvavo.nsmbu;

/** Complete decision table for resuming a preserved job after state loss or restart. */
public final class SetupRecoveryPolicy {
  private SetupRecoveryPolicy() {}

  public static boolean shouldStart(
      String state, boolean privateWorkMayExist, boolean hostStateKnown, boolean hostReadable) {
    // Possible private work blocks a restart in any state.
    if (privateWorkMayExist) return false;
    if ("running".equals(state)
        || "importing".equals(state)
        || "preparing".equals(state)
        || "activating".equals(state)
        || "paused".equals(state)) return true;
    // A complete job restarts only when the host state is known and readable; any other state
    // never restarts.
    return "complete".equals(state) && hostStateKnown && hostReadable;
  }
}
