/*
 * A background service that downloads one URI per queued intent into a file and reports each stage
 * as a local broadcast. Each broadcast carries the extras of the intent that asked for it.
 * onHandleIntent runs on the worker thread: it reads the extras, then downloadFile holds a Wi-Fi
 * lock and sends DOWNLOADING. It then hands a ProgressReporter to HttpDownloader. Afterwards
 * onHandleIntent sends DOWNLOADED or CANCELLED, or leaves ERROR already sent. Cancel requests
 * arrive through onStartCommand on the main thread, which reads fromUri and timestamp and sets the
 * cancelled flags, so those fields are volatile.
 */
package com.mivorio.dev731714.app796868;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader
	extends IntentService
{
	public FileDownloader()
	{
		super("FileDownloader");
	}

	// com.mivorio.dev731714.app796868.extra.FROM_URI
	// com.mivorio.dev731714.app796868.extra.TIMESTAMP
	// com.mivorio.dev731714.app796868.extra.TO_PATH
	// com.mivorio.dev731714.app796868.extra.ACCEPT_HEADER
	// com.mivorio.dev731714.app796868.extra.UNACCEPTABLE_MIME_TYPES
	// com.mivorio.dev731714.app796868.extra.OVERWRITE

	// com.mivorio.dev731714.app796868.extra.PROGRESS_BYTES
	// com.mivorio.dev731714.app796868.extra.TOTAL_BYTES
	// com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE

	// com.mivorio.dev731714.app796868.FileDownloader.broadcast.ERROR
	// com.mivorio.dev731714.app796868.FileDownloader.broadcast.CANCELLED
	// com.mivorio.dev731714.app796868.FileDownloader.broadcast.DOWNLOADED
	// com.mivorio.dev731714.app796868.FileDownloader.broadcast.DOWNLOADING
	// com.mivorio.dev731714.app796868.FileDownloader.broadcast.PROGRESS

	LocalBroadcastManager broadcastManager;
	/**
	 * A new reporter is made for each download, and onDestroy and CANCEL handling reach it here to
	 * set its own cancelled flag.
	 */
	ProgressReporter progressReporter;
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;

	/**
	 * Returns the target file when the download finishes, or when the file exists and overwrite is
	 * false; returns null after sending ERROR for an IOException, or when either argument is null.
	 * An undeterminable name for a directory target throws instead.
	 */
	private File downloadFile(
		String fromUri, String toPath,
		String acceptHeader, Collection<String> unacceptableMimeTypes,
		boolean overwrite, Intent originIntent)
	{
		if (fromUri == null || toPath == null)
			return null;

		File toFile = new File(toPath);
		// When the target is a directory, the file name is guessed from the URI alone, for example
		// a URI ending in /a.pdf with target /dl gives /dl/a.pdf.
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName != null)
				toFile = new File(toFile, fileName);
			else
				throw new IllegalArgumentException(
						this.getString(R.string.unable_to_determine_filename));
		}

		// An existing file is returned without any network work, so the caller still broadcasts
		// DOWNLOADED for it.
		if (!overwrite && toFile.exists())
		{
			return toFile;
		}

		WifiManager wifiManager =
			(WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock =
			wifiManager.createWifiLock(
				WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try
		{
			if (wifiLock != null)
			{
				// A non-counted lock is freed by one release, however many acquires ran; if
				// acquire is unsupported, the download proceeds without the lock.
				wifiLock.setReferenceCounted(false);
				try
				{
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException t)
				{
					t.printStackTrace();
				}
			}
			// The absolute path goes out because it can differ from the requested TO_PATH when a
			// file name was appended to a directory.
			String downToPath = toFile.getAbsolutePath();
			Intent intent = new Intent();
			intent.setAction(
				"com.mivorio.dev731714.app796868.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originIntent != null)
			{
				intent.putExtras(originIntent.getExtras());
			}
			intent.putExtra(
				"com.mivorio.dev731714.app796868.extra.FROM_URI",
				fromUri);
			intent.putExtra(
				"com.mivorio.dev731714.app796868.extra.TO_PATH",
				downToPath);
			broadcastManager.sendBroadcast(intent);
			// The reporter receives a copy of the origin intent as the source of its extras.
			progressReporter = new ProgressReporter(
					fromUri, new Intent(originIntent));
			HttpDownloader.download(
				fromUri, toFile, acceptHeader, unacceptableMimeTypes,
				progressReporter);
			return toFile;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			sendError(fromUri, e.getMessage(), originIntent);
		}
		finally
		{
			// Releasing in finally frees the lock on success, on IOException and on any runtime
			// exception from the download.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return null;
	}

	private void sendError(
		String fromUri, String message, Intent originIntent)
	{
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev731714.app796868.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originIntent != null)
		{
			intent.putExtras(originIntent.getExtras());
		}
		intent.putExtra(
					"com.mivorio.dev731714.app796868.extra.FROM_URI",
					fromUri);
		intent.putExtra(
			"com.mivorio.dev731714.app796868.extra.ERROR_MESSAGE",
			message);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendCancelled(String fromUri, Intent originIntent)
	{
		Intent intent = new Intent();
		intent.setAction(
				"com.mivorio.dev731714.app796868.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originIntent != null)
		{
			intent.putExtras(originIntent.getExtras());
		}
		intent.putExtra(
					"com.mivorio.dev731714.app796868.extra.FROM_URI",
					fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting both flags makes an in-flight download's next onProgress return true, and makes
		// onHandleIntent report CANCELLED.
		cancelled = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// CANCEL intents are acted on in onStartCommand; the copy that super queues still reaches
		// the worker and is ignored here.
		if ("com.mivorio.dev731714.app796868.FileDownloader.action.CANCEL".equals(
			intent.getAction()))
			return;
		fromUri = intent.getStringExtra(
			"com.mivorio.dev731714.app796868.extra.FROM_URI");
		timestamp = intent.getLongExtra(
			"com.mivorio.dev731714.app796868.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra(
			"com.mivorio.dev731714.app796868.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra(
			"com.mivorio.dev731714.app796868.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes =
			intent.getStringArrayListExtra(
			"com.mivorio.dev731714.app796868.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite =
			intent.getBooleanExtra(
				"com.mivorio.dev731714.app796868.extra.OVERWRITE",
				true);
		if (fromUri == null || toPath == null)
		{
			sendError(
				fromUri, getString(R.string.error_invalid_parameters),
				intent);
			return;
		}
		File file = downloadFile(
			fromUri, toPath, acceptHeader, unacceptableMimeTypes,
			overwrite, intent);
		// A cancelled run broadcasts CANCELLED in place of DOWNLOADED, even if a file was
		// returned.
		if (cancelled)
		{
			sendCancelled(fromUri, intent);
			return;
		}
		// A null file means ERROR was already broadcast, or the inputs were unusable, so nothing
		// more is sent.
		if (file != null) {
			String downFromUri = fromUri;
			String downToPath = file.getAbsolutePath();
			Intent downloadedIntent = new Intent();
			downloadedIntent.setAction(
					"com.mivorio.dev731714.app796868.FileDownloader.broadcast.DOWNLOADED");
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
			{
				downloadedIntent.putExtras(intent.getExtras());
			}
			downloadedIntent.putExtra(
						"com.mivorio.dev731714.app796868.extra.FROM_URI",
						downFromUri);
			downloadedIntent.putExtra(
						"com.mivorio.dev731714.app796868.extra.TO_PATH",
						downToPath);
			broadcastManager.sendBroadcast(downloadedIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null && action.equals(
				"com.mivorio.dev731714.app796868.FileDownloader.action.CANCEL"))
			{
				String cancelFromUri = intent.getStringExtra(
					"com.mivorio.dev731714.app796868.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra(
					"com.mivorio.dev731714.app796868.extra.TIMESTAMP", 0);
				// Only a cancel that is older than the current request fails this check; for
				// example, cancel 100 against current 200 is rejected, and a zero on either side
				// skips the comparison.
				boolean timestampOk =
					!(cancelTimestamp != 0 && timestamp != 0 &&
					  cancelTimestamp < timestamp);
				// A missing FROM_URI cancels whatever is running, an empty one cancels nothing,
				// and any other value must equal the URI most recently taken by the worker.
				if (cancelFromUri == null || (cancelFromUri.length() > 0 &&
					cancelFromUri.equals(fromUri) && timestampOk))
				{
					cancelled = true;
					if (progressReporter != null) {
						progressReporter.cancelled = true;
					}
					sendCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// The intent is always passed to super, so CANCEL intents are queued too, which is why
		// onHandleIntent checks for them.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Relays download progress as PROGRESS broadcasts and signals cancellation back through the
	 * return value of onProgress.
	 */
	final class ProgressReporter implements HttpDownloader.ProgressListener {
		private String fromUri;
		private Intent originIntent;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent originIntent) {
			this.fromUri = fromUri;
			this.originIntent = originIntent;
		}

		// Report progress every 5% of the total, but at least every 2 MB.
		@Override
		public final int getProgressInterval() {
			// For example, a 100 MB total gives 5 MB steps, while 10 MB or an unknown zero total
			// gives 2 MB steps; the double-to-int cast saturates at Integer.MAX_VALUE instead of
			// wrapping.
			return Math.max(
					(int) (0.05 * totalBytes), 2 * 1024 * 1024);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction(
						"com.mivorio.dev731714.app796868.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originIntent != null)
				{
					intent.putExtras(originIntent.getExtras());
				}
				intent.putExtra(
						"com.mivorio.dev731714.app796868.extra.FROM_URI", fromUri);
				intent.putExtra(
						"com.mivorio.dev731714.app796868.extra.PROGRESS_BYTES", progressBytes);
				intent.putExtra(
						"com.mivorio.dev731714.app796868.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}
	}
}
