// Stand-in for com.nullwire.trace.ExceptionHandler (android-remote-stacktrace; no registry serves it).
// Keeps each uncaught exception's stack trace as <timestamp>.stacktrace in filesDir and, on register,
// POSTs the kept traces to the given url (package_name, package_version, stacktrace), deleting each one sent.
package com.nullwire.trace;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ExceptionHandler {

	// The handler this class installed last, so that a second register does not wrap it again
	private static Thread.UncaughtExceptionHandler propio;

	public static boolean register(Context ctx, final String url) {
		final File dir = ctx.getFilesDir();
		final String paquete = ctx.getPackageName();
		String version = null;
		try {
			version = ctx.getPackageManager().getPackageInfo(paquete, 0).versionName;
		} catch (Exception e) {
		}
		final String versionPaquete = version == null ? "" : version;

		final Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
		if (propio == null || anterior != propio)
			Thread.setDefaultUncaughtExceptionHandler(propio = new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					StringWriter traza = new StringWriter();
					e.printStackTrace(new PrintWriter(traza));
					try (FileWriter fw = new FileWriter(new File(dir, System.currentTimeMillis() + ".stacktrace"))) {
						fw.write(traza.toString());
					} catch (Exception ex) {
					}
					if (anterior != null)
						anterior.uncaughtException(t, e);
				}
			});

		final File[] trazas = dir.listFiles((d, nombre) -> nombre.endsWith(".stacktrace"));
		if (trazas == null || trazas.length == 0)
			return false;
		new Thread() {
			@Override
			public void run() {
				for (File f : trazas) {
					try {
						String cuerpo = "package_name=" + URLEncoder.encode(paquete, "UTF-8")
								+ "&package_version=" + URLEncoder.encode(versionPaquete, "UTF-8")
								+ "&stacktrace=" + URLEncoder.encode(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), "UTF-8");
						HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
						con.setRequestMethod("POST");
						con.setDoOutput(true);
						con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						try (OutputStream os = con.getOutputStream()) {
							os.write(cuerpo.getBytes(StandardCharsets.UTF_8));
						}
						if (con.getResponseCode() == HttpURLConnection.HTTP_OK)
							f.delete();
						con.disconnect();
					} catch (Exception e) {
					}
				}
			}
		}.start();
		return true;
	}
}
