/*
 * Serves files packed in the app's assets through a content provider, where a URI's path minus its
 * leading slash names the asset. The AssetManager taken in onCreate backs openAssetFile and
 * openTypedAssetFile, which return the asset's descriptor. It also backs query, which returns a
 * one-row cursor describing the asset. getType and query report every asset as image/jpeg, and the
 * write methods change nothing.
 */
package com.valvifen.head.sound;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

	/**
	 * Set in onCreate, which the platform calls before the other provider methods, so every open
	 * and query can read through it.
	 */
	private AssetManager assets;

	/**
	 * Fills the string resource with the URI as its format argument; every FileNotFoundException
	 * thrown here carries this message.
	 */
	private static String buildErrorMessage( final Uri uri ) {
		return AndromoApplication.getInstance().getString( R.string.unable_to_open_file, uri );
	}

	public int delete( final Uri uri, final String selection, final String[] selectionArgs ) {
		return 0;
	}

	public String getType( final Uri uri ) {
		return "image/jpeg";
	}

	public Uri insert( final Uri uri, final ContentValues values ) {
		return null;
	}

	public boolean onCreate() {
		assets = getContext().getAssets();
		return true;
	}

	public AssetFileDescriptor openAssetFile( final Uri uri, final String mode )
		throws FileNotFoundException {
		// Drops the leading slash, so the path "/sounds/a.jpg" becomes "sounds/a.jpg", the
		// relative name that AssetManager expects.
		final String filePath = uri.getPath().substring( 1 );

		if ( filePath == null ) {
			throw new FileNotFoundException( buildErrorMessage( uri ) );
		}

		try {
			return assets.openFd( filePath );
		} catch ( IOException e ) {
			// Any IOException is turned into FileNotFoundException, the only checked exception
			// this method declares.
			throw new FileNotFoundException( buildErrorMessage( uri ) );
		}
	}

	public ParcelFileDescriptor openFile( final Uri uri, final String mode ) {
		return null;
	}

	public AssetFileDescriptor openTypedAssetFile( final Uri uri, final String mimeTypeFilter,
												   final Bundle opts ) throws FileNotFoundException {
		// Same lookup as openAssetFile; neither mimeTypeFilter nor opts is consulted.
		final String filePath = uri.getPath().substring( 1 );

		if ( filePath == null ) {
			throw new FileNotFoundException( buildErrorMessage( uri ) );
		}

		try {
			return assets.openFd( filePath );
		} catch ( IOException e ) {
			throw new FileNotFoundException( buildErrorMessage( uri ) );
		}
	}

	public Cursor query( final Uri uri, final String[] projection, final String selection,
						 final String[] selectionArgs, final String sortOrder ) {
		final String filePath = uri.getPath().substring( 1 );

		// Stays 0 when the asset cannot be opened, and a 0 here makes the cursor leave out the
		// SIZE column.
		long fileLength = 0;

		if ( filePath != null ) {
			try {
				final AssetFileDescriptor afd = assets.openFd( filePath );

				if ( afd != null ) {
					fileLength = afd.getLength();

					try {
						// Only the length is needed, so the descriptor is closed straight away.
						afd.close();
					} catch ( IOException e ) {
						// ignore
					}
				}
			} catch ( IOException e ) {
				// ignore
			}
		}

		// Picks three or four columns, so the set of columns a caller receives depends on whether
		// a length was found.
		final String[] proj = fileLength == 0 ? new String[] {
			MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
			MediaStore.MediaColumns.DATA
		} : new String[] {
			MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
			MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA
		};

		final MatrixCursor c = new MatrixCursor( proj );

		// Row values follow the order in proj, and DATA holds the last path segment, not a file
		// path; for "sounds/a.jpg" of length 2048 the row is "a.jpg", 2048, "image/jpeg", "a.jpg".
		c.addRow( fileLength == 0 ? new Object[] {
			uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()
		} : new Object[] {
			uri.getLastPathSegment(), fileLength, "image/jpeg", uri.getLastPathSegment()
		} );

		return c;
	}

	public int update( final Uri uri, final ContentValues values, final String selection,
					   final String[] selectionArgs ) {
		return 0;
	}
}
