/*
 * Lets other apps read the app's bundled assets by content URI: the URI path without its leading
 * slash is used as the asset path. Both open methods turn that path into an AssetManager
 * descriptor. Query reports a display name, an optional size, a MIME type and a data column for
 * the same path. The AssetManager field is filled in onCreate and is read by the open and query
 * calls. Insert, update and delete change nothing.
 */
package com.lantatro.draw.iron.flash;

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

/*
 * FileAssetProvider serves asset files through content URIs whose path
 * is the asset path. */
public class FileAssetProvider extends ContentProvider {
    /**
     * Set once in onCreate; the open and query methods assume onCreate has already run.
     */
    private AssetManager assets;

    /**
     * Builds the not-found message from a string resource with the URI filled in. It gets
     * resources through the application singleton, not through this provider's context.
     */
    private static String buildErrorMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deleting is not supported, so zero rows are reported as affected.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every asset is reported as a JPEG image
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting is not supported
        return null;
    }

    @Override
    public boolean onCreate() {
        // A provider's onCreate runs before any request reaches it, so the AssetManager cached
        // here is ready for the later calls.
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Returns no plain file descriptor. Readers are served by openAssetFile and
        // openTypedAssetFile, which this class overrides directly.
        return null;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        AssetFileDescriptor assetFileDescriptor = null;
        // Drops the leading slash: a URI whose path is /Gallery/a.jpg gives the asset path
        // Gallery/a.jpg.
        String assetPath = uri.getPath().substring(1);
        if (assetPath != null) {
            try {
                // openFd returns a descriptor with the asset's offset and length inside the
                // package. It throws IOException for an absent or compressed asset, and that error
                // is rethrown below as the FileNotFoundException that ContentProvider callers
                // expect.
                assetFileDescriptor = assets.openFd(assetPath);
            } catch (IOException e) {
                throw new FileNotFoundException(buildErrorMessage(uri));
            }
        } else {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
        return assetFileDescriptor;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Ignores the MIME filter and the options and opens the asset the same way openAssetFile
        // does.
        AssetFileDescriptor assetFileDescriptor = null;
        String assetPath = uri.getPath().substring(1);
        if (assetPath != null) {
            try {
                assetFileDescriptor = assets.openFd(assetPath);
            } catch (IOException e) {
                throw new FileNotFoundException(buildErrorMessage(uri));
            }
        } else {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
        return assetFileDescriptor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String assetPath = uri.getPath().substring(1);
        // Stays 0 when the asset cannot be opened, so a missing asset still yields a row, only
        // without a size.
        long assetFileSize = 0;
        if (assetPath != null) {
            try {
                // The descriptor is opened only to read its length and is closed straight away;
                // errors on close are ignored.
                AssetFileDescriptor assetFileDescriptor = assets.openFd(assetPath);
                assetFileSize = assetFileDescriptor != null ? assetFileDescriptor.getLength() : 0;
                if (assetFileDescriptor != null) {
                    try {
                        assetFileDescriptor.close();
                    } catch (IOException e) {
                    }
                }
            } catch (IOException e) {
            }
        }

        // A size of 0 drops the SIZE column. For example, a missing asset gives three columns
        // (name, type, data), while a 2048-byte asset gives four columns with 2048 in SIZE.
        String columns[] = assetFileSize == 0 ? new String [] {
                android.provider.OpenableColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.MediaColumns.DATA
        } : new String [] {
                android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.MediaColumns.DATA
        };

        // Exactly one row is added, and its values must follow the column order chosen above.
        MatrixCursor cursor = new MatrixCursor(columns);
        // Display name and data both use the last path segment of the URI
        if (assetFileSize == 0) {
            cursor.addRow(new Object[]{
                    uri.getLastPathSegment(),
                    "image/jpeg",
                    uri.getLastPathSegment()
            });
        } else {
            cursor.addRow(new Object[]{
                    uri.getLastPathSegment(),
                    assetFileSize,
                    "image/jpeg",
                    uri.getLastPathSegment()
            });
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Updating is not supported, so zero rows are reported.
        return 0;
    }
}
