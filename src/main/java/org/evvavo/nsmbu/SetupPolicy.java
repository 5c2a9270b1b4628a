package org.evvavo.nsmbu;

import java.util.Locale;
import java.util.function.IntFunction;

/** Pure, reviewable policy for thermal pause/resume and stable stage facts. */
public final class SetupPolicy {
  /**
   * Same scale as thermalName: 0 is none and higher values are hotter.
   */
  public static final int THERMAL_SEVERE = 3;
  public static final int THERMAL_CRITICAL = 4;
  public static final int THERMAL_LIGHT = 1;
  public static final int THERMAL_MODERATE = 2;

  /**
   * Both flags persist across update calls to give hysteresis.
   */
  private boolean heatPause;
  private boolean lowBattery;

  /** Stable diagnostics spelling of a thermal status. */
  public static String thermalName(int status) {
    String[] names = {
      "none", "light", "moderate", "severe", "critical", "emergency", "shutdown"
    };
    // Statuses outside 0..6 read as "n/a".
    if (status >= 0 && status < names.length) return names[status];
    return "n/a";
  }

  /** Stable battery diagnostics from tenths of a Celsius degree. */
  public static String batteryTemperature(int tenthsCelsius) {
    // -1 and Integer.MIN_VALUE mean unknown; 375 gives "37.5 °C".
    if (tenthsCelsius == -1 || tenthsCelsius == Integer.MIN_VALUE) return "n/a";
    return String.format(Locale.ROOT, "%.1f °C", tenthsCelsius / 10.0f);
  }

  /** English technical evidence; controlled enum labels are translated separately. */
  public static String readings(int thermalStatus, int batteryTenthsCelsius) {
    return "battery " + batteryTemperature(batteryTenthsCelsius)
        + ", thermal status: " + thermalName(thermalStatus);
  }

  /** Map the stable host enum to one reviewable static notification label. */
  public static int descriptionRes(String reason) {
    if ("manual".equals(reason)) return R.string.pause_manual;
    if ("heat".equals(reason)) return R.string.pause_heat;
    if ("critical".equals(reason)) return R.string.pause_critical;
    if ("battery".equals(reason)) return R.string.pause_battery;
    if ("battery_unknown".equals(reason)) return R.string.pause_battery_unknown;
    return R.string.pause_safe;
  }

  /** Compose the stable enum, localized detail and native sensor evidence. */
  public static String description(
      String reason, int thermalStatus, int batteryTenthsCelsius, IntFunction<String> resources) {
    String base = resources.apply(descriptionRes(reason));
    // Locale.ROOT keeps the decimal point a dot in every language.
    String readings = String.format(
        Locale.ROOT,
        resources.apply(R.string.setup_readings),
        batteryTemperature(batteryTenthsCelsius), thermalName(thermalStatus));
    if ("heat".equals(reason)) return base + " (" + readings + ")";
    if ("critical".equals(reason))
      return base + " (" + readings + "). " + resources.apply(R.string.pause_critical_detail);
    return base;
  }

  /** Only these host pauses may be overridden after a fresh charge/temperature trend. */
  public static boolean overridable(String reason) {
    return "heat".equals(reason)
        || "battery".equals(reason)
        || "battery_unknown".equals(reason);
  }

  /**
   * Choose the host's accepted compile-worker count from measured CPU and memory facts. Two CPUs
   * reserve one for Android/Java. A charging or already warm phone gets a single worker.
   */
  public static int compileJobs(
      int cores, long availableBytes, boolean charging, int thermalStatus) {
    if (charging || thermalStatus >= THERMAL_MODERATE) return 1;
    // Reserves 1 GiB and adds one slot per further 512 MiB: 3 GiB free gives 4 slots, and with 8
    // cores gives 4 workers.
    long slots = Math.max(0, (availableBytes - (1024L << 20)) / (512L << 20));
    // Below 1 GiB there are 0 slots, and the result still never drops below 1 worker.
    return (int) Math.max(1, Math.min(4, Math.min(cores / 2, slots)));
  }

  /** Derive model-compile progress only from the host's persisted measured lower bound. */
  public static String compileProgress(
      String state, int completed, int inProgress, int totalModels, long secondsRemaining,
      IntFunction<String> resources) {
    if (totalModels <= 0) return null;
    if ("complete".equals(state)) {
      return String.format(Locale.ROOT, resources.apply(R.string.setup_compile_done),
          totalModels, totalModels);
    }
    // Capped so in-progress work never shows more than the total.
    int current = Math.min(totalModels, completed + inProgress);
    String progress = String.format(Locale.ROOT, resources.apply(R.string.setup_compile_progress),
        current, totalModels);
    if (secondsRemaining >= 0) {
      // Rounds up to whole minutes: 61 s gives 2, and 0 to 60 s gives the single-minute text.
      long rounded = (secondsRemaining + 59L) / 60L;
      progress += rounded <= 1L
          ? resources.apply(R.string.setup_minute_left)
          : String.format(Locale.ROOT, resources.apply(R.string.setup_minutes_left), rounded);
    }
    return progress;
  }

  /** Update without heat or battery bypass. */
  public String update(int thermalStatus, int batteryTemp, int batteryPct, boolean charging,
      boolean manualPause) {
    return update(thermalStatus, batteryTemp, batteryPct, charging, manualPause, false, false);
  }

  public String update(int thermalStatus, int batteryTemp, int batteryPct, boolean charging,
      boolean manualPause, boolean bypassHeat, boolean bypassBattery) {
    boolean temperatureKnown = batteryTemp >= 0;
    // Pauses at severe status, at 45.0 °C, or at 42.0 °C with moderate status; it clears only at
    // light status or below with at most 41.0 °C, otherwise the previous state holds.
    if (thermalStatus >= THERMAL_SEVERE
        || (temperatureKnown && batteryTemp >= 450)
        || (temperatureKnown && batteryTemp >= 420 && thermalStatus >= THERMAL_MODERATE)) {
      heatPause = true;
    } else if (thermalStatus <= THERMAL_LIGHT && (!temperatureKnown || batteryTemp <= 410)) {
      heatPause = false;
    }
    // Low battery is set at 20% or less and cleared at 30% or when charging; from 21% to 29% the
    // previous state holds.
    if (charging || batteryPct >= 30) lowBattery = false;
    else if (batteryPct >= 0 && batteryPct <= 20) lowBattery = true;
    // Manual wins, and a critical status pauses even when heat or battery bypass is set.
    if (manualPause) return "manual";
    if (thermalStatus >= THERMAL_CRITICAL) return "critical";
    if (heatPause && !bypassHeat) return "heat";
    // A battery bypass also skips the unknown-level pause.
    if (bypassBattery) return null;
    if (lowBattery) return "battery";
    // An unknown battery level while not charging pauses conservatively.
    if (!charging && batteryPct < 0) return "battery_unknown";
    return null;
  }
}
