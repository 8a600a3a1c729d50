package com.melsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import org.junit.rules.ExternalResource;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import spotserver.SpotServer;

/** Starts the app and its screens the way a user does, and the server stand-in they ask. */
class AppDriver {
	static final File SERVER_FOLDER = new File("stubs/server");
	private static int port;
	private static SpotServer server;

	static MelsaLixMain launch() {
		return launchController().get();
	}

	/** Starts the launcher activity that the manifest names. */
	static ActivityController<MelsaLixMain> launchController() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.melsalix");
		return Robolectric.buildActivity(MelsaLixMain.class, launch).setup();
	}

	/** Clicks a view of the activity, then starts the activity that the click asked for. */
	static <T extends Activity> T clickToOpen(Activity from, int viewId, Class<T> expected) {
		from.findViewById(viewId).performClick();
		return open(from, expected).get();
	}

	/** Starts the activity that the last click on from asked for. */
	static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup();
	}

	static MelsaLixApplication app() {
		return (MelsaLixApplication) RuntimeEnvironment.getApplication();
	}

	/** Around each test: the US locale, and the server stand-in on its own data. */
	static class ServerStandIn extends ExternalResource {
		private final Locale locale = Locale.getDefault();

		@Override
		protected void before() throws IOException {
			Locale.setDefault(Locale.US);
			startServer(SERVER_FOLDER);
		}

		@Override
		protected void after() {
			stopServer();
			Locale.setDefault(locale);
		}
	}

	/** (Re)starts the server stand-in on this machine's one port that the app is pointed at. */
	static void startServer(File folder) throws IOException {
		if (port == 0) {
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			System.setProperty("melsalix.server.root", "http://127.0.0.1:" + port + "/mobilehome/");
		}
		stopServer();
		server = new SpotServer(folder);
		server.start(port);
	}

	static void stopServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** In place of the server stand-in, a server that takes the next request and never answers it. */
	static ServerSocket silentServer() throws IOException {
		stopServer();
		ServerSocket silent = new ServerSocket(port);
		silent.setSoTimeout(20000);
		return silent;
	}

	/** Drops the request that silent took, then lets the error that it gives reach the screen. */
	static void dropAndAwait(ServerSocket silent, Socket request) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		silent.close();
		request.close();
		long end = System.currentTimeMillis() + 20000;
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the network thread answer, until the progress dialog is gone. */
	static void awaitAnswer() throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		Dialog dialog;
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowDialog.getLatestDialog();
		} while (dialog instanceof ProgressDialog && dialog.isShowing() && System.currentTimeMillis() < end);
		assertTrue("no answer in time", !(dialog instanceof ProgressDialog) || !dialog.isShowing());
	}
}
