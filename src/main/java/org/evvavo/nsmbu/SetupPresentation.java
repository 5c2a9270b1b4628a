/*
 * Maps setup stages to label resources, and decides whether the update control is shown.
 */
package org.evvavo.nsmbu;

/** Host-compatible UI vocabulary for setup presentation. */
public final class SetupPresentation {
  private SetupPresentation() {}

  /** State-machine stages to the zero-argument host stage labels. */
  public static int stageLabel(String stage) {
    switch (stage) {
      case "extract":
        return R.string.stage_extract;
      case "translate":
        return R.string.stage_translate;
      case "compile":
        return R.string.stage_compile;
      case "link":
      case "activate":
        return R.string.stage_finish;
      default:
        // Unknown stages return 0, meaning no label resource.
        return 0;
    }
  }

  /**
   * True only when the facility exists and the job is neither complete nor failed; a null state
   * also shows the control.
   */
  public static boolean showUpdate(boolean facilityAvailable, String jobState) {
    return facilityAvailable
        && !"complete".equals(jobState)
        && !"failed".equals(jobState);
  }
}
