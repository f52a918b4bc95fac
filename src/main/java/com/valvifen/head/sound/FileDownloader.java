/*
 * Runs file downloads one at a time on an IntentService worker thread and reports each stage
 * through local broadcasts. onStartCommand sees every intent on the main thread before it is
 * queued. A cancel request can therefore flag the running download at once, and onHandleIntent
 * later passes over the queued copy. A download resolves the target file, holds a wifi lock, and
 * hands the transfer to DownloadHelper with a ProgressListener whose onProgress returns the
 * cancelled flag. The volatile fields carry state between the main thread and the worker.
 */
package com.valvifen.head.sound;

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

public class FileDownloader extends IntentService {
	LocalBroadcastManager broadcastManager;
	/**
	 * Source and timestamp of the download in progress, written by the worker in onHandleIntent
	 * and read on the main thread by onStartCommand to match cancel requests.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy; onHandleIntent checks it after downloadFile to
	 * choose the cancelled broadcast over success.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each download, so the cancel paths can flag the listener that is currently
	 * reporting.
	 */
	volatile ProgressListener listener;

	/**
	 * Sends progress broadcasts for one download, each built from its own copy of the request
	 * intent.
	 */
	final class ProgressListener implements DownloadHelper.Listener {
		private String fromUri;
		private long totalBytes;
		private Intent intent;
		/**
		 * Written from the main thread on cancel; once true, onProgress stops broadcasting and
		 * returns true.
		 */
		volatile boolean cancelled;

		ProgressListener( final String fromUri, final Intent intent ) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final void setTotalBytes( final long totalBytes ) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getProgressInterval() {
			// Five percent of the total, with 2,097,152 as the floor: a 104,857,600 total gives
			// 5,242,880, while a 10,000,000 total or an unset total of 0 gives 2,097,152.
			return Math.max( (int) ( totalBytes * 0.05d ), 2 * 1024 * 1024 );
		}

		@Override
		public final boolean onProgress( final long downloadedBytes ) {
			if ( !cancelled ) {
				FileDownloader.this.broadcastProgress( fromUri, downloadedBytes, totalBytes, intent );
			}

			return cancelled;
		}
	}

	public FileDownloader() {
		super( "FileDownloader" );
	}

	/**
	 * A request with this action cancels the running download when its EXTRA_FROM_URI equals the
	 * current source, or cancels whatever is running when that extra is absent.
	 */
	@SuppressWarnings( "WeakerAccess" )
	public static final String ACTION_CANCEL = "com.valvifen.head.sound.FileDownloader.action.CANCEL";

	public static final String EXTRA_FROM_URI = "com.valvifen.head.sound.extra.FROM_URI";
	/**
	 * Timestamp so subsequent download requests don't get cancelled with a cancellation request
	 * for a previous download of the same file.
	 */
	@SuppressWarnings( "WeakerAccess" )
	public static final String EXTRA_TIMESTAMP = "com.valvifen.head.sound.extra.TIMESTAMP";
	/**
	 * May name a file or an existing directory; for a directory the file name is guessed from the
	 * source.
	 */
	public static final String EXTRA_TO_PATH = "com.valvifen.head.sound.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER =
		"com.valvifen.head.sound.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
		"com.valvifen.head.sound.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * Defaults to true; when false and the target exists, nothing is downloaded and success is
	 * reported for the existing file.
	 */
	public static final String EXTRA_OVERWRITE = "com.valvifen.head.sound.extra.OVERWRITE";
	public static final String EXTRA_TOTAL_BYTES = "com.valvifen.head.sound.extra.TOTAL_BYTES";
	public static final String EXTRA_PROGRESS_BYTES =
		"com.valvifen.head.sound.extra.PROGRESS_BYTES";
	public static final String EXTRA_ERROR_MESSAGE =
		"com.valvifen.head.sound.extra.ERROR_MESSAGE";

	/**
	 * Every broadcast below carries the request's extras plus the source, so receivers can match
	 * it to their request.
	 */
	public static final String BROADCAST_DOWNLOADING =
		"com.valvifen.head.sound.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED =
		"com.valvifen.head.sound.FileDownloader.broadcast.DOWNLOADED";
	static final String BROADCAST_PROGRESS = "com.valvifen.head.sound.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED =
		"com.valvifen.head.sound.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR =
		"com.valvifen.head.sound.FileDownloader.broadcast.ERROR";

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper sends through this manager, so it must be set before any intent
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// Flags the download still running on the worker, so its listener stops reporting and the
		// cancelled broadcast is chosen when it returns.
		cancelled = true;

		if ( listener != null ) {
			listener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {
		if ( intent != null ) {
			final String action = intent.getAction();

			if ( action != null && action.equals( ACTION_CANCEL ) ) {
				final String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
				final long timestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0 );

				// Timestamp example: if the running download has 200 and the request has 100, the
				// request is for an earlier run and is ignored, while a 0 on either side disables
				// this check.
				boolean cancelCurrent = true;

				// this cancellation request is for a previous run of this fromUri, ignore it
				if ( timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp ) {
					cancelCurrent = false;
				}

				// An empty source cancels nothing; a non-empty one must equal the current source
				// and pass the timestamp check.
				if ( fromUri == null || ( fromUri.length() > 0 && fromUri.equals( this.fromUri ) &&
					cancelCurrent ) ) {
					cancelled = true;

					if ( listener != null ) {
						listener.cancelled = true;
					}

					// Reports with the running download's source, not the request's, which is null
					// if no download has started.
					broadcastCancelled( this.fromUri, intent );
					stopSelf();
				}
			}
		}

		// super queues this intent as well; onHandleIntent passes over a cancel request.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( final Intent intent ) {
		if ( ACTION_CANCEL.equals( intent.getAction() ) ) {
			return;
		}
		// Gets data from the incoming Intent
		fromUri = intent.getStringExtra( EXTRA_FROM_URI );
		// Stored in fields so that cancel requests arriving on the main thread can be matched
		// against this download.
		timestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0L );
		final String toPath = intent.getStringExtra( EXTRA_TO_PATH );
		final String acceptHeader = intent.getStringExtra( EXTRA_ACCEPT_HEADER );
		final ArrayList<String> unacceptableMimeTypes =
			intent.getStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES );
		final boolean overwrite = intent.getBooleanExtra( EXTRA_OVERWRITE, true );

		// A missing source or target produces an error broadcast and no download.
		if ( fromUri == null || toPath == null ) {
			broadcastError( fromUri, getString( R.string.error_invalid_parameters ), intent );
		} else {
			final File file =
				downloadFile( fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
					intent );

			// Checked before the file, so a download cancelled midway reports cancellation even
			// when a file was returned.
			if ( cancelled ) {
				broadcastCancelled( fromUri, intent );
			} else if ( file != null ) {
				broadcastSuccess( fromUri, file.getAbsolutePath(), intent );
			}
		}
	}

	private File downloadFile( final String fromUri, String toPath, final String acceptHeader,
							   final Collection<String> unacceptableMimeTypes,
							   final boolean overwrite, final Intent intent ) {
		File file = null;

		if ( fromUri != null && toPath != null ) {
			File toFile = new File( toPath );

			if ( toFile.isDirectory() ) {
				// toPath is a directory and we don't know the file name, use the helper to
				// guess the file name from the source URI
				final String fileName = URLUtil.guessFileName( fromUri, null, null );

				if ( fileName == null ) {
					// Thrown to the caller rather than sent as an error broadcast.
					throw new IllegalArgumentException(
						getString( R.string.unable_to_determine_filename ) );
				} else {
					toFile = new File( toFile, fileName );
				}
			}

			// Returned without a download or a DOWNLOADING broadcast; onHandleIntent then reports
			// it as a success.
			if ( !overwrite && toFile.exists() ) {
				return toFile;
			} else {
				final WifiManager.WifiLock wifiLock = ( (WifiManager) getApplicationContext()
					.getSystemService( Context.WIFI_SERVICE ) )
					.createWifiLock( WifiManager.WIFI_MODE_FULL,
						"Andromo-FileDownloader" );

				try {
					// hold a wifi lock while downloading, if one is available
					if ( wifiLock != null ) {
						// Not reference counted, so one release frees the lock whatever number of
						// acquires came before.
						wifiLock.setReferenceCounted( false );

						try {
							wifiLock.acquire();
						} catch ( final UnsupportedOperationException wifiLockException ) {
							wifiLockException.printStackTrace();
						}
					}

					final String path = toFile.getAbsolutePath();
					// Broadcast an Intent indicating that we have started downloading the file
					final Intent localIntent = new Intent();
					localIntent.setAction( BROADCAST_DOWNLOADING );
					localIntent.addCategory( Intent.CATEGORY_DEFAULT );

					if ( intent != null ) {
						// Request extras are copied first, so the source and absolute path put
						// after them replace any same-named keys.
						localIntent.putExtras( intent.getExtras() );
					}

					localIntent.putExtra( EXTRA_FROM_URI, fromUri );
					localIntent.putExtra( EXTRA_TO_PATH, path );
					broadcastManager.sendBroadcast( localIntent );
					// Stored in the field before the transfer starts, so a cancel on the main
					// thread can reach this listener.
					listener = new ProgressListener( fromUri, new Intent( intent ) );
					DownloadHelper.download( fromUri, toFile, acceptHeader, unacceptableMimeTypes,
						listener );
					// Reached only when the download returns without throwing.
					file = toFile;
				} catch ( final IOException e ) {
					// Broadcast an Intent indicating that we have encountered an error
					e.printStackTrace();
					// file stays null, so onHandleIntent sends no success broadcast after this
					// error.
					broadcastError( fromUri, e.getMessage(), intent );
				} finally {
					// Released in finally, so the lock is also freed after a failure or an
					// unchecked exception.
					if ( wifiLock != null && wifiLock.isHeld() ) {
						wifiLock.release();
					}
				}
			}
		}

		return file;
	}


	private void broadcastSuccess( final String fromUri, final String toPath,
								   final Intent intent ) {
		// Broadcasts an Intent indicating that the file has been downloaded
		final Intent localIntent = new Intent();
		localIntent.setAction( BROADCAST_DOWNLOADED );
		localIntent.addCategory( Intent.CATEGORY_DEFAULT );

		if ( intent != null ) {
			localIntent.putExtras( intent.getExtras() );
		}

		localIntent.putExtra( EXTRA_FROM_URI, fromUri );
		localIntent.putExtra( EXTRA_TO_PATH, toPath );
		broadcastManager.sendBroadcast( localIntent );
	}

	private void broadcastCancelled( final String fromUri, final Intent intent ) {
		// Broadcasts an Intent indicating that the download has been cancelled
		final Intent localIntent = new Intent();
		localIntent.setAction( BROADCAST_CANCELLED );
		localIntent.addCategory( Intent.CATEGORY_DEFAULT );

		if ( intent != null ) {
			// Copies every extra of the request intent, the same set the other helpers copy
			// through getExtras.
			localIntent.putExtras( intent );
		}

		localIntent.putExtra( EXTRA_FROM_URI, fromUri );
		broadcastManager.sendBroadcast( localIntent );
	}

	private void broadcastProgress( final String fromUri, final long progressBytes,
									final long totalBytes, final Intent intent ) {
		// Broadcasts an Intent reporting the download progress
		final Intent localIntent = new Intent();
		localIntent.setAction( BROADCAST_PROGRESS );
		localIntent.addCategory( Intent.CATEGORY_DEFAULT );

		if ( intent != null ) {
			localIntent.putExtras( intent.getExtras() );
		}

		localIntent.putExtra( EXTRA_FROM_URI, fromUri );
		// Progress and total in the same units DownloadHelper passes to the listener.
		localIntent.putExtra( EXTRA_PROGRESS_BYTES, progressBytes );
		localIntent.putExtra( EXTRA_TOTAL_BYTES, totalBytes );
		broadcastManager.sendBroadcast( localIntent );
	}

	private void broadcastError( final String fromUri, final String errorMessage,
								 final Intent intent ) {
		// Broadcasts an Intent indicating failure
		final Intent localIntent = new Intent();
		localIntent.setAction( BROADCAST_ERROR );
		localIntent.addCategory( Intent.CATEGORY_DEFAULT );

		if ( intent != null ) {
			localIntent.putExtras( intent );
		}

		localIntent.putExtra( EXTRA_FROM_URI, fromUri );
		// Carries the exception message, or the invalid-parameters text when the request lacked a
		// source or target.
		localIntent.putExtra( EXTRA_ERROR_MESSAGE, errorMessage );
		broadcastManager.sendBroadcast( localIntent );
	}
}
