/*
 * Base for Robolectric tests that run the library against one PlatformStub per test class. call
 * passes a main-looper Handler to the code under test. It then sleeps and idles that looper until
 * the first message arrives, since Robolectric runs posted messages only when the looper is idled.
 */
package cn.edu.cylerex.i.util;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PlatformStub;

/** Starts the platform stand-in and waits, as an app's main looper does, for a call's message. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {
	protected static PlatformStub stub;
	protected final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new PlatformStub().start();
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	protected static Message call(Consumer<Handler> start) throws InterruptedException {
		List<Message> got = new ArrayList<Message>();
		// Message.obtain copies the message, because the looper recycles the original after
		// dispatch.
		start.accept(new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m))));
		// At most 500 rounds of 20 ms, about 10 s, before the assertion fails.
		for (int i = 0; i < 500 && got.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("no message reached the handler", got.isEmpty());
		return got.get(0);
	}
}
