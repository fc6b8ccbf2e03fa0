package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric hosts the app, and this example does the engine's part. It launches
 * IxdeLinActivity (create, start, resume) and makes Lua's calls from a file, one a line:
 * Class.method and its arguments, tab separated, a number standing for a Lua function handle. After
 * each call it lets the posted work run and prints the return value and every string that reached
 * a Lua function. Lines starting with @ stand for the user or the device instead:
 * "@permission grant|deny" answers the last permission dialog, "@result OK|CANCELED key=value..."
 * answers the last other screen started for a result (key:long=value for a number), "@battery LEVEL"
 * sends a battery change and "@shake" a strong shake. Calls reach only the classes of PACKAGES.
 *
 * Arguments: [calls file] [--data URI] [--extra key=value]... [--storage DIR], DIR being the
 * device's external storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidevineDrm.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleMain {
	private static final String[] PACKAGES = { "org.cocos2dx.lua", "com.ixdelin.aflyer", "com.ixdelin.apk",
			"com.ixdelin.bill", "com.ixdelin.facebook", "com.ixdelin.googlepay", "com.ixdelin.share",
			"com.ixdelin.webview" };

	private int printedLua = 0;

	public static void main(String[] args) {
		System.setProperty("example.args", String.join("\u0000", args));
		List<Failure> failures = new JUnitCore().run(ExampleMain.class).getFailures();
		for (Failure failure : failures) {
			System.out.println(failure.getTrace());
		}
		System.exit(failures.isEmpty() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String joined = System.getProperty("example.args", "");
		List<String> args = joined.isEmpty() ? Arrays.<String>asList() : Arrays.asList(joined.split("\u0000"));
		String callsFile = "example/calls.txt";
		Intent launch = new Intent(Intent.ACTION_MAIN);
		for (int i = 0; i < args.size(); i++) {
			if (args.get(i).equals("--data")) {
				launch.setData(Uri.parse(args.get(++i)));
			} else if (args.get(i).equals("--extra")) {
				String[] pair = args.get(++i).split("=", 2);
				launch.putExtra(pair[0], pair[1]);
			} else if (args.get(i).equals("--storage")) {
				ShadowEnvironment.setExternalStorageDirectory(Paths.get(args.get(++i)).toAbsolutePath());
			} else {
				callsFile = args.get(i);
			}
		}
		ShadowLog.stream = null;
		ActivityController<IxdeLinActivity> controller = Robolectric.buildActivity(IxdeLinActivity.class, launch);
		controller.setup();
		IxdeLinActivity activity = controller.get();
		System.out.println("started " + activity.getClass().getSimpleName() + " with " + launch.toUri(0));
		printNew(activity);

		for (String line : Files.readAllLines(Paths.get(callsFile))) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] parts = line.split("\t", -1);
			System.out.println("> " + line.replace('\t', ' '));
			if (parts[0].startsWith("@")) {
				device(activity, parts);
			} else {
				try {
					System.out.println("  returned " + call(parts));
				} catch (InvocationTargetException e) {
					System.out.println("  threw " + e.getCause());
				}
			}
			settle();
			printNew(activity);
		}
		controller.pause().stop().destroy();
	}

	private static Object call(String[] parts) throws Exception {
		int dot = parts[0].lastIndexOf('.');
		Class<?> cls = findClass(parts[0].substring(0, dot));
		String name = parts[0].substring(dot + 1);
		for (Method method : cls.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(name) || types.length != parts.length - 1) {
				continue;
			}
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				String arg = parts[i + 1];
				if (types[i] == int.class) {
					values[i] = Integer.parseInt(arg);
				} else if (types[i] == float.class) {
					values[i] = Float.parseFloat(arg);
				} else if (types[i] == boolean.class) {
					values[i] = Boolean.parseBoolean(arg);
				} else {
					values[i] = arg;
				}
			}
			Object result = method.invoke(null, values);
			return method.getReturnType() == void.class ? "nothing" : result;
		}
		throw new NoSuchMethodException(parts[0] + " with " + (parts.length - 1) + " arguments");
	}

	private static Class<?> findClass(String name) throws ClassNotFoundException {
		for (String pkg : PACKAGES) {
			try {
				return Class.forName(name.startsWith(pkg + ".") ? name : pkg + "." + name);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		throw new ClassNotFoundException(name + " in the app's packages");
	}

	private static void device(IxdeLinActivity activity, String[] parts) {
		ShadowActivity shadow = shadowOf(activity);
		if (parts[0].equals("@permission")) {
			answerPermission(activity, parts[1].equals("grant"));
		} else if (parts[0].equals("@result")) {
			ShadowActivity.IntentForResult screen = null;
			for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null;) {
				if (next.requestCode >= 0 && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
					screen = next;
				}
			}
			Intent data = new Intent();
			for (int i = 2; i < parts.length; i++) {
				String[] pair = parts[i].split("=", 2);
				if (pair[0].endsWith(":long")) {
					data.putExtra(pair[0].substring(0, pair[0].length() - 5), Long.parseLong(pair[1]));
				} else {
					data.putExtra(pair[0], pair[1]);
				}
			}
			int code = parts[1].equals("OK") ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
			shadow.receiveResult(screen.intent, code, data);
		} else if (parts[0].equals("@battery")) {
			activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(parts[1]))
					.putExtra(BatteryManager.EXTRA_SCALE, 100));
		} else if (parts[0].equals("@shake")) {
			SensorManager sensorManager = (SensorManager) activity.getSystemService(SensorManager.class);
			Sensor sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
			shadowOf(sensorManager).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(sensor, new float[] { 30f, 30f, 9.8f }).build());
		}
	}

	/**
	 * Answers the last permission dialog as the system does: the permission screen that the request
	 * started returns the permissions and their results to the activity.
	 */
	static void answerPermission(Activity activity, boolean grant) {
		String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		if (grant) {
			shadowOf(activity.getApplication()).grantPermissions(permissions);
		}
		int[] results = new int[permissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(permissions),
				Activity.RESULT_OK, answer);
	}

	/**
	 * Runs what the calls posted, delayed tasks included, until the main looper stays empty while
	 * background work has had time to post its answers.
	 */
	static void settle() throws InterruptedException {
		int quiet = 0;
		for (int round = 0; round < 200 && quiet < 8; round++) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
					|| !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
			shadowOf(Looper.getMainLooper()).runToEndOfTasks();
			quiet = busy ? 0 : quiet + 1;
			if (!busy) {
				Thread.sleep(50);
			}
		}
	}

	private void printNew(IxdeLinActivity activity) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge");
		for (; printedLua < logs.size(); printedLua++) {
			String msg = logs.get(printedLua).msg;
			if (msg.startsWith("call ")) {
				String[] handleAndValue = msg.substring(5).split(" ", 2);
				System.out.println("  lua " + handleAndValue[0] + " <- " + handleAndValue[1]);
			}
		}
		Intent started;
		while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
			System.out.println("  started " + started.toUri(0));
			Intent chosen = started.getParcelableExtra(Intent.EXTRA_INTENT);
			if (chosen != null) {
				System.out.println("    choosing " + chosen.toUri(0) + " " + chosen.getExtras());
			}
		}
	}
}
