/*
 * Runs a long on-device setup job as a foreground service. A one-second poll on the main thread
 * works with a single worker thread through marker files in the selected job directory. The poll
 * passes thermal, battery and manual-pause readings to SetupPolicy, mirrors the result into
 * pause.json, launches the worker when nothing blocks it and refreshes the notification. The
 * worker checks the pause markers at every checkpoint and unwinds with Pause when one appears;
 * otherwise it goes through import, toolchain, extractor, checksum, build, readiness check and
 * activation, then posts its outcome to finished() on the main thread. host.json records the
 * visible state, while run.json and interruptions.json count attempts the system ended.
 */
package org.evvavo.nsmbu;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground setup controller. It runs the setup job on a worker thread and pauses it at
 * checkpoints for heat, battery or manual pause requests.
 */
public class SetupService extends Service {
	/**
	 * Lets the application substitute a SetupService subclass; start() uses it when the
	 * application context implements this interface.
	 */
	public interface Host {
		Class<? extends SetupService> setupServiceClass();
	}

	/**
	 * Start actions read by onStartCommand. PAUSE writes manual-pause.json, and RESUME removes it
	 * and zeroes the interruption counter.
	 */
	public static final String PAUSE = "org.evvavo.nsmbu.SETUP_PAUSE";
	public static final String RESUME = "org.evvavo.nsmbu.SETUP_RESUME";
	/**
	 * User decision to continue despite a heat or low-battery pause for the rest of this setup run.
	 */
	public static final String CONTINUE_HEAT = "org.evvavo.nsmbu.SETUP_CONTINUE_HEAT";
	public static final String CONTINUE_BATTERY = "org.evvavo.nsmbu.SETUP_CONTINUE_BATTERY";
	/**
	 * Marker files whose presence makes the policy ignore the corresponding condition for the
	 * current run; they are removed when the run ends without pausing.
	 */
	public static final String HEAT_OVERRIDE = "continue-heat.json";
	public static final String BATTERY_OVERRIDE = "continue-battery.json";

	private static final String CHANNEL = "setup";
	private static final int NOTIFICATION = 41;
	/**
	 * run.json exists only while a worker attempt is in progress, so finding it in markRun() means
	 * the previous attempt never reached finished() or onDestroy().
	 */
	private static final String INTERRUPTIONS = "interruptions.json";
	private static final String RUN = "run.json";
	/**
	 * Number of consecutive runs ended by the system after which the job is reported as failed
	 * instead of being restarted again.
	 */
	private static final int MAX_INTERRUPTIONS = 3;

	/**
	 * tick and finished() both run on this handler, so running, reason and the notification fields
	 * only change on the main thread. The single-thread executor keeps at most one attempt
	 * executing.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final SetupPolicy policy = new SetupPolicy();

	private PowerManager power;
	private PowerManager.WakeLock wake;
	private SetupJobCleanup.Hold hold;
	private File job;
	private boolean running;
	/**
	 * Volatile because the worker reads it in checkPause() while onDestroy() sets it on the main
	 * thread.
	 */
	private volatile boolean destroyed;
	/**
	 * Elapsed-realtime of the last wake lock acquire. temperature and battery stay -1 until the
	 * first battery broadcast gives a reading.
	 */
	private long renewed;
	private int thermal;
	private int temperature = -1;
	private int battery = -1;
	private boolean charging;
	private boolean updating;
	private String reason;
	private String loggedReason;
	private String loggedStage = "";
	private String lastNotification;

	/**
	 * Only stores the latest status; tick passes it to the policy on its next poll.
	 */
	private final PowerManager.OnThermalStatusChangedListener thermalListener = status -> thermal = status;
	private final BroadcastReceiver batteryListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateBattery(intent);
		}
	};
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (destroyed || job == null) {
				return;
			}
			try {
				// The override markers are read on every poll, so a continue-anyway decision takes
				// effect within a second without restarting the worker.
				boolean overrideHeat = new File(job, HEAT_OVERRIDE).exists();
				boolean overrideBattery = new File(job, BATTERY_OVERRIDE).exists();
				reason = policy.update(thermal, temperature, battery, charging,
						new File(job, "manual-pause.json").exists(), overrideHeat, overrideBattery);
				// Logs only transitions, such as null to a pause reason and back, not every poll.
				if (!Objects.equals(reason, loggedReason)) {
					Log.i("nsmbu-setup", (reason == null ? "resume" : "pause: " + reason)
							+ " (" + SetupPolicy.readings(thermal, temperature)
							+ ", battery " + battery + "%, charging " + charging
							+ ", continue anyway: heat " + overrideHeat + ", battery " + overrideBattery + ")");
					loggedReason = reason;
				}
				File pause = new File(job, "pause.json");
				if (reason == null) {
					if (pause.exists()) SetupStore.remove(pause);
				} else if (!pause.isFile() || !reason.equals(SetupStore.read(pause).optString("reason"))) {
					SetupStore.write(pause, new JSONObject().put("schema", 1).put("reason", reason));
				}
				// A paused worker ends through finished(), which clears running, so the first poll
				// after the condition clears launches a fresh attempt. While idle and still
				// blocked, host.json is kept at paused with the reason.
				if (!running && reason == null) launch();
				if (!running && reason != null) host("paused", reason, null);
				// The lock has a ten-minute timeout and is renewed once a minute while running, so
				// it lapses on its own if polling stops.
				if (running && SystemClock.elapsedRealtime() - renewed > 60_000) holdWake();
				updateNotification();
				logStage();
			} catch (Exception e) {
				// Only stop the service here when no run is active; a running worker reports its own
				// failure and stops the service from finished().
				Log.e("nsmbu-setup", "Cannot update setup controls", e);
				if (!running) {
					stopForeground(STOP_FOREGROUND_REMOVE);
					stopSelf();
					return;
				}
			}
			// Rescheduling after the catch keeps polling alive through errors while a run is
			// active.
			main.postDelayed(this, 1000);
		}
	};

	/**
	 * Uses startForegroundService, so onStartCommand must call startForeground promptly; it does
	 * that as its first step.
	 */
	public static void start(Context context, String action) {
		Context app = context.getApplicationContext();
		Class<? extends SetupService> service = app instanceof Host
				? ((Host) app).setupServiceClass() : SetupService.class;
		Intent intent = new Intent(context, service).setAction(action);
		context.startForegroundService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		NotificationManager notifications = getSystemService(NotificationManager.class);
		notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
				getString(R.string.setup_channel), NotificationManager.IMPORTANCE_LOW));
		power = getSystemService(PowerManager.class);
		thermal = power.getCurrentThermalStatus();
		power.addThermalStatusListener(thermalListener);
		// The sticky battery broadcast is returned immediately, so the battery policy has a reading
		// from the first start. The receiver flag only exists on Android 13+.
		Intent sticky = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? registerReceiver(batteryListener, new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
						Context.RECEIVER_NOT_EXPORTED)
				: registerReceiver(batteryListener, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (sticky != null) updateBattery(sticky);
		wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nsmbu:setup");
		// Not reference counted, so each holdWake() acquire replaces the previous timeout and one
		// release() frees the lock however many renewals came before.
		wake.setReferenceCounted(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before anything can throw, so the foreground requirement is met even on the error
		// path. Clearing lastNotification forces the next updateNotification() to replace this
		// placeholder text.
		startForeground(NOTIFICATION, notification(getString(R.string.setup_preparing), false));
		lastNotification = null;
		try {
			File current = SetupStore.current(this);
			if (current == null) throw new IOException("Elige el dump de tu juego antes de iniciar la preparación");
			// A different job cannot start while one runs. The catch below then keeps the service
			// alive for the current run.
			if (running && !current.equals(job)) throw new IOException("Todavía hay otra preparación en marcha");
			job = current;
			// One hold is kept per job directory. Switching jobs while idle closes the old hold
			// first, and a null result means the directory is held elsewhere.
			if (hold == null || !hold.job.equals(job)) {
				if (hold != null) {
					hold.close();
					hold = null;
				}
				hold = SetupJobCleanup.hold(job);
				if (hold == null) throw new IOException("El trabajo de preparación elegido está en uso");
			}
			File host = new File(job, "host.json");
			// Recomputed only while idle, so a running attempt keeps the value it started with.
			// After a complete setup, AndroidGame.needsRebuild decides it; otherwise the stored
			// flag is reused.
			if (!running) updating = false;
			if (!running && host.isFile()) {
				JSONObject source = SetupStore.read(host);
				updating = source.optString("state").equals("complete")
						? AndroidGame.needsRebuild(this) : source.optBoolean("updating");
			}
			String action = intent == null ? null : intent.getAction();
			if (PAUSE.equals(action)) {
				SetupStore.write(new File(job, "manual-pause.json"), new JSONObject().put("schema", 1));
			}
			if (RESUME.equals(action)) {
				SetupStore.remove(new File(job, "manual-pause.json"));
				// An explicit resume also resets the counter, so a job stopped after
				// MAX_INTERRUPTIONS can be tried again.
				SetupStore.write(new File(job, INTERRUPTIONS), new JSONObject().put("schema", 1).put("count", 0));
			}
			if (CONTINUE_HEAT.equals(action) || CONTINUE_BATTERY.equals(action)) {
				// The marker lives in the current job; finished() deletes both markers once a run
				// ends without pausing.
				String marker = CONTINUE_HEAT.equals(action) ? HEAT_OVERRIDE : BATTERY_OVERRIDE;
				SetupStore.write(new File(job, marker),
						new JSONObject().put("schema", 1).put("since", System.currentTimeMillis()));
				Log.i("nsmbu-setup", "continue anyway: " + (CONTINUE_HEAT.equals(action) ? "heat" : "battery")
						+ " pauses skipped for this setup run"
						+ " (" + SetupPolicy.readings(thermal, temperature) + ", battery " + battery + "%, charging " + charging + ")");
			}
			// Run one poll now instead of waiting for the next scheduled one.
			main.removeCallbacks(tick);
			// Callbacks are removed first because tick reposts itself, and calling it directly
			// would otherwise start a second one-second chain.
			tick.run();
			return Service.START_STICKY;
		} catch (Exception e) {
			Log.e("nsmbu-setup", "Cannot start setup", e);
			if (!running) {
				stopForeground(STOP_FOREGROUND_REMOVE);
				stopSelf();
			}
			// While a run is active the service keeps running and stays sticky even though this
			// start failed.
			return running ? Service.START_STICKY : Service.START_NOT_STICKY;
		}
	}

	private void logStage() {
		// Logs state.json's last_event only when its stage changes. Errors are swallowed so
		// logging never breaks the poll.
		try {
			File state = new File(job, "state.json");
			if (!state.isFile()) return;
			JSONObject last = SetupStore.read(state).optJSONObject("last_event");
			if (last == null) return;
			String stage = last.optString("stage", "");
			if (stage.isEmpty() || stage.equals(loggedStage)) return;
			loggedStage = stage;
			Log.i("nsmbu-setup", "stage " + stage + " " + last.optString("state", "") + " " + last);
		} catch (Exception ignored) {
		}
	}

	private void updateBattery(Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Long arithmetic gives a percentage; for example, level 150 with scale 200 gives 75, and
		// a missing or zero scale gives -1. Any nonzero plug type counts as charging.
		battery = level < 0 || scale <= 0 ? -1 : (int) (level * 100L / scale);
		temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	private void holdWake() {
		wake.acquire(10 * 60 * 1000L);
		renewed = SystemClock.elapsedRealtime();
	}

	private void launch() throws Exception {
		// Called from tick on the main thread. active pins the job directory so the worker keeps
		// using it even if job is reassigned later. running and the wake lock are set before
		// submitting, so the next poll cannot launch a second attempt.
		File active = job;
		host("preparing", null, null);
		running = true;
		holdWake();
		worker.execute(() -> {
			Exception failure = null;
			boolean paused = false;
			// Wall-clock milliseconds, compared below with the build's recorded update time.
			long started = System.currentTimeMillis();
			try {
				// markRun comes after the first checkpoint, so a pause already requested does not
				// count as an attempt.
				checkPause(active);
				markRun(active);
				// importing is reported only before the first job.json has been written.
				if (!new File(active, "job.json").isFile()) host("importing", null, null);
				JSONObject prepared = SetupImport.prepare(this, active, new SetupImport.Control() {
						@Override
						public void checkpoint() throws Exception {
							checkPause(active);
						}
						@Override
						public void progress(long copied, long total, int complete, int files) throws Exception {
							SetupStore.write(new File(active, "import-progress.json"), new JSONObject()
									.put("schema", 1)
									.put("copied", copied)
									.put("total", total)
									.put("complete", complete)
									.put("files", files));
						}
					});
				host("preparing", null, null);
				if (prepared.getInt("schema") != 1) {
					throw new IOException("La versión del trabajo de preparación no es compatible");
				}
				// The toolchain's identity is stored in the job and later compared with
				// ready.json.
				prepared.put("compiler", AndroidToolchain.prepare(this, () -> checkPause(active)));
				checkPause(active);
				// The extractor is prepared only for inputs that are not plain folders.
				if (!prepared.getJSONObject("input").getString("kind").equals("folder")) {
					prepared.put("extractor", AndroidExtractor.prepare(this));
				}
				// The checksum of the bundled Python sources becomes port_revision, so a build
				// made from other sources is rejected at the readiness check.
				String revision = EmbeddedPython.checksum(this, "python-source.zip", () -> checkPause(active));
				prepared.put("port_revision", revision);
				try {
					int jobs = compileJobs();
					prepared.put("jobs", jobs);
					SetupStore.write(new File(active, "job.json"), prepared);
					checkPause(active);
					host("running", null, null);
					// executeBuild receives the job.json path, not the directory.
					executeBuild(new File(active, "job.json"));
					checkPause(active);
					// The build must have reached ready_to_activate before anything is installed.
					JSONObject state = SetupStore.read(new File(active, "state.json"));
					// The build can stop at its own checkpoint and record paused; that is treated
					// as a pause, not a failure.
					if (state.getString("state").equals("paused")) throw new Pause();
					if (!state.getString("state").equals("ready_to_activate")) {
						throw new IOException("La preparación no terminó la compilación");
					}
					JSONObject readiness = SetupStore.read(new File(active, "ready.json"));
					// ready.json must name the same source revision and compiler identity as this
					// job, or its outputs are not activated.
					if (readiness.getInt("schema") != 1 || !readiness.getString("port_revision").equals(revision)
							|| !readiness.getString("compiler_identity")
									.equals(prepared.getJSONObject("compiler").getString("identity"))) {
						throw new IOException("La compilación completada pertenece a otras entradas de preparación");
					}
					// Never activate results for a job that is no longer the selected one.
					if (!active.equals(SetupStore.current(this))) {
						throw new IOException("El trabajo de preparación seleccionado cambió");
					}
					host("activating", null, null);
					checkPause(active);
					AndroidGame.activate(this, new File(readiness.getString("library")),
							new File(readiness.getString("game")));
					host("complete", null, null);
					SetupKeyAccess.cleanupCompleted(active);
				} catch (Pause pause) {
					paused = true;
				}
			} catch (Pause requested) {
				paused = true;
			} catch (Exception e) {
				failure = e;
				try {
					// Prefer the error the build recorded during this run, if it failed itself.
					JSONObject state = SetupStore.read(new File(active, "state.json"));
					// updated is multiplied by 1000 to compare with started in milliseconds. Only
					// a failure recorded at or after this attempt's start replaces the exception;
					// for example, started 1000000 and updated 999.5 gives 999500, so the old
					// error is ignored.
					if (state.optString("state").equals("failed")
							&& state.optDouble("updated", 0) * 1000.0 >= started) {
						failure = new IOException(state.optString("error", e.toString()));
					}
				} catch (Exception ignored) {
				}
			}
			boolean pausedFinal = paused;
			Exception finalFailure = failure;
			// Results are handed to the main thread, where finished() changes running and the
			// service lifecycle.
			main.post(() -> finished(pausedFinal, finalFailure));
		});
	}

	private void markRun(File active) throws Exception {
		File run = new File(active, RUN);
		File counter = new File(active, INTERRUPTIONS);
		// The count is carried over only when a run.json was left behind; otherwise it restarts at
		// 0. Example: run.json present and count 2 makes interrupted 3, which is saved and then
		// rejected as a failure. RESUME resets it.
		int interrupted = run.isFile() && counter.isFile() ? SetupStore.read(counter).optInt("count", 0) : 0;
		if (run.isFile()) interrupted++;
		SetupStore.write(counter, new JSONObject().put("schema", 1).put("count", interrupted));
		if (interrupted >= MAX_INTERRUPTIONS) {
			throw new IOException("El sistema terminó la preparación " + interrupted + " veces seguidas, casi siempre"
					+ " porque el teléfono se queda sin memoria. Cerrá las otras apps, liberá espacio"
					+ " y tocá Continuar para intentarlo de nuevo.");
		}
		SetupStore.write(run, new JSONObject().put("schema", 1).put("started", System.currentTimeMillis()));
	}

	protected void executeBuild(File active) throws Exception {
		// Subclasses may override this to run a different module on the same job.
		executePythonBuild("ondevice_setup", active);
	}

	/**
	 * active is the job.json path; its parent is the job directory where checkPause looks for
	 * markers. For image inputs both key descriptors are passed to Python by number as
	 * --<kind>-key-fd arguments, stay open for the whole execution and are closed in finally.
	 */
	protected final void executePythonBuild(String module, File active) throws Exception {
		JSONArray arguments = new JSONArray().put("--job").put(active.getPath());
		ArrayList<ParcelFileDescriptor> keys = new ArrayList<>();
		try {
			File jobDirectory = active.getParentFile();
			JSONObject job = SetupStore.read(active);
			if (job.getJSONObject("input").optString("kind").equals("image")) {
				Map<String, ParcelFileDescriptor> opened = SetupKeyRecoveryPolicy.openBoth(kind ->
						SetupKeyAccess.open(this, jobDirectory, job, kind));
				keys.addAll(opened.values());
				for (Map.Entry<String, ParcelFileDescriptor> entry : opened.entrySet()) {
					arguments.put("--" + entry.getKey() + "-key-fd")
							.put(Integer.toString(entry.getValue().getFd()));
				}
			}
			EmbeddedPython.execute(this, module, arguments.toString(),
					() -> checkPause(active.getParentFile()));
		} finally {
			for (ParcelFileDescriptor key : keys) key.close();
		}
	}

	private int compileJobs() {
		// With no ActivityManager, memory stays zeroed and the device is treated as low-RAM; with
		// no PowerManager the thermal status is 0. SetupPolicy turns these into the worker count,
		// and availMem >> 20 logs bytes as MB.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		boolean lowRam = true;
		if (manager != null) {
			manager.getMemoryInfo(memory);
			lowRam = manager.isLowRamDevice();
		}
		PowerManager powerService = (PowerManager) getSystemService(POWER_SERVICE);
		int thermalStatus = powerService == null ? 0 : powerService.getCurrentThermalStatus();
		int jobs = SetupPolicy.compileJobs(Runtime.getRuntime().availableProcessors(),
				memory.availMem, lowRam, thermalStatus);
		Log.i("nsmbu-setup", "compile workers " + jobs + " (cores "
				+ Runtime.getRuntime().availableProcessors() + ", free memory "
				+ (memory.availMem >> 20) + " MB, low-RAM " + lowRam + ", thermal " + thermalStatus + ")");
		return jobs;
	}

	/**
	 * Called from the worker at every checkpoint. Setting destroyed also unwinds the worker as a
	 * pause.
	 */
	private void checkPause(File active) throws Pause {
		if (destroyed || new File(active, "pause.json").exists()
				|| new File(active, "manual-pause.json").exists()) {
			throw new Pause();
		}
	}

	private void finished(boolean paused, Exception failure) {
		// Runs on the main thread after each attempt. The wake lock is always released, but after
		// destruction only the hold that onDestroy() kept for the worker is released, because the
		// service is already going away.
		running = false;
		if (wake.isHeld()) wake.release();
		if (destroyed) {
			releaseHold();
			return;
		}
		try {
			// A finished attempt is no longer an interruption.
			SetupStore.remove(new File(job, RUN));
			if (failure == null) {
				SetupStore.write(new File(job, INTERRUPTIONS), new JSONObject().put("schema", 1).put("count", 0));
			}
			if (paused) {
				// Keep the controller alive so the poll can resume the run when the condition ends.
				String state = reason == null ? "checkpoint" : reason;
				host("paused", state, null);
				updateNotification();
				return;
			}
			if (failure != null) {
				// Missing-key errors show only their message; other failures use toString(), which
				// also names the exception class.
				host("failed", null, failure instanceof SetupKeyAccess.Missing ? failure.getMessage() : failure.toString());
			}
			SetupStore.remove(new File(job, HEAT_OVERRIDE));
			SetupStore.remove(new File(job, BATTERY_OVERRIDE));
			main.removeCallbacks(tick);
			updateNotification();
			// Detaching leaves the final complete or failed notification visible after the service
			// stops.
			stopForeground(STOP_FOREGROUND_DETACH);
			stopSelf();
		} catch (Exception e) {
			Log.e("nsmbu-setup", "Cannot finish setup", e);
			stopForeground(STOP_FOREGROUND_REMOVE);
			stopSelf();
		}
	}

	private void host(String state, String reason, String error) throws Exception {
		// Every state change rewrites the whole file, so a reason or error from an earlier state
		// never carries over.
		JSONObject object = new JSONObject()
				.put("schema", 1)
				.put("state", state)
				.put("updated", System.currentTimeMillis());
		object.put("updating", updating);
		if (reason != null) object.put("reason", reason);
		if (error != null) {
			// Bound the recorded failure so an unusually long message cannot bloat the state file,
			// which is re-read on every poll.
			object.put("error", error.substring(0, Math.min(error.length(), 2048)));
		}
		SetupStore.write(new File(job, "host.json"), object);
	}

	private void updateNotification() throws Exception {
		JSONObject host = SetupStore.read(new File(job, "host.json"));
		String state = host.getString("state");
		String text;
		// While a reason is set but the worker is still running, the text says it is stopping at a
		// safe point; once stopped, it describes the reason.
		if (reason != null) {
			text = running ? getString(R.string.setup_pausing_safe)
					: SetupPolicy.description(reason, thermal, temperature, this::getString);
		} else if (state.equals("running")) {
			text = state;
			File statePath = new File(job, "state.json");
			if (statePath.isFile()) {
				JSONObject source = SetupStore.read(statePath);
				JSONObject last = source.optJSONObject("last_event");
				if (last != null) {
					// Known stages are shown through their string label; unknown ones appear raw.
					text = last.optString("stage", "setup");
					int label = SetupPresentation.stageLabel(text);
					if (label != 0) text = getString(label);
				}
			}
		} else if (state.equals("complete")) {
			text = getString(R.string.setup_notif_complete);
		} else if (state.equals("failed")) {
			// Show why the preparation failed instead of a bare "failed".
			String detail = host.optString("error", "").trim();
			text = detail.isEmpty() ? getString(R.string.setup_notif_failed)
					: getString(R.string.setup_notif_failed_reason) + ": " + brief(detail, 120);
		} else {
			text = state;
		}
		if (SetupPresentation.showUpdate(updating, state)) {
			text = getString(R.string.setup_updating) + " · " + text;
		}
		// Identical text is not reposted, which avoids a notify call every second.
		if (text.equals(lastNotification)) return;
		getSystemService(NotificationManager.class).notify(NOTIFICATION,
				notification(text, state.equals("complete") || state.equals("failed")));
		lastNotification = text;
	}

	/** The activity the notification opens. */
	static Intent notificationIntent(Context context) {
		return new Intent(context, SetupActivity.class)
				.putExtra("org.evvavo.nsmbu.SHOW_SETUP", true);
	}

	/** The first line of a (possibly multi-line) message, shortened to at most max characters. */
	static String brief(String text, int max) {
		String value = text.trim();
		int cut = value.indexOf('\n');
		String line = (cut < 0 ? value : value.substring(0, cut)).trim();
		// Example: "  Error: x\ntrace" with max 5 becomes "Error…".
		return line.length() <= max ? line : line.substring(0, max) + "…";
	}

	private Notification notification(String text, boolean finished) {
		PendingIntent open = PendingIntent.getActivity(this, 0, notificationIntent(this),
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(getString(R.string.setup_notification_title))
				.setContentText(text)
				.setStyle(new Notification.BigTextStyle().bigText(text))
				.setContentIntent(open)
				.setOnlyAlertOnce(true)
				.setOngoing(!finished);
		if (!finished) {
			// Pause, or Resume after a manual pause. Continue anyway is only offered while the run is
			// parked for a reason the policy allows to be overridden.
			boolean resume = reason != null && reason.equals("manual");
			String action = resume ? RESUME : PAUSE;
			// Distinct request codes (1 to 4) keep the PendingIntent for each action separate.
			PendingIntent pause = PendingIntent.getForegroundService(this, action.equals(PAUSE) ? 1 : 2,
					new Intent(this, getClass()).setAction(action),
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(new Notification.Action.Builder(null,
					getString(action.equals(PAUSE) ? R.string.setup_pause : R.string.setup_resume), pause).build());
			// Continue anyway appears only after the worker has stopped, and only for reasons
			// SetupPolicy reports as overridable. Any such reason other than heat maps to the
			// battery action.
			if (!running && SetupPolicy.overridable(reason)) {
				String override = reason.equals("heat") ? CONTINUE_HEAT : CONTINUE_BATTERY;
				PendingIntent lift = PendingIntent.getForegroundService(this, override.equals(CONTINUE_HEAT) ? 3 : 4,
						new Intent(this, getClass()).setAction(override),
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
				builder.addAction(new Notification.Action.Builder(null,
						getString(R.string.setup_continue_anyway), lift).build());
			}
		}
		return builder.build();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Set first so the worker's next checkpoint throws Pause.
		destroyed = true;
		main.removeCallbacks(tick);
		power.removeThermalStatusListener(thermalListener);
		unregisterReceiver(batteryListener);
		if (running && job != null) {
			try {
				// For an active run, pause.json records the stop, and removing run.json keeps
				// markRun() from counting it as ended by the system.
				SetupStore.write(new File(job, "pause.json"),
						new JSONObject().put("schema", 1).put("reason", "service_stopped"));
			} catch (Exception e) {
				Log.w("nsmbu-setup", "Cannot persist stop checkpoint", e);
			}
			try {
				// A stopped service is not counted as an interruption of the run.
				SetupStore.remove(new File(job, RUN));
			} catch (Exception e) {
				Log.w("nsmbu-setup", "Cannot clear the run record", e);
			}
		}
		if (wake.isHeld()) wake.release();
		// shutdown() does not interrupt the current attempt; it stops at its next checkpoint
		// because destroyed is set.
		worker.shutdown();
		// The hold is kept while a worker may still use the directory; finished() releases it then.
		if (!running) releaseHold();
		super.onDestroy();
	}

	/**
	 * Closes the job directory's hold, if there is one; a failure to close it is only logged.
	 */
	private void releaseHold() {
		if (hold == null) return;
		try {
			hold.close();
		} catch (IOException e) {
			Log.w("nsmbu-setup", "Cannot release the setup job", e);
		}
		hold = null;
	}

	/**
	 * Unwinds the worker at a checkpoint; it is reported as paused, never as a failure.
	 */
	private static final class Pause extends Exception {
	}
}
