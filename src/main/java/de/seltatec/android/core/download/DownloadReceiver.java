/*
 * Reacts to DownloadManager's completion broadcast for downloads started by DownloadProvider,
 * finding the book by the int download id it stored. A successful download is marked DOWNLOADED at
 * 100 percent, taken off the wish list and handed to DownloadCompletionTask, which moves the file
 * and notifies the library provider. A failed one is reset to DOWNLOADPENDING at zero percent,
 * removed from DownloadManager and reported as failed. Broadcasts are ignored unless the
 * application context is a SeltatecAndroidApplication.
 */
package de.seltatec.android.core.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;

import io.realm.Realm;

public class DownloadReceiver extends BroadcastReceiver {
	
	private static final String TAG = DownloadReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) &&  context.getApplicationContext() instanceof SeltatecAndroidApplication) {
			SeltatecAndroidApplication application = (SeltatecAndroidApplication)context.getApplicationContext();

            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager dm = (DownloadManager)application.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = dm.query(query);
            // An empty cursor means the download entry no longer exists, and the broadcast is
            // dropped.
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    Realm realm = Realm.getDefaultInstance();
                	// Downloads that no book carries match nothing here and are left untouched,
                	// including their DownloadManager entry.
                	Book book = realm.where(Book.class).equalTo("downloadId", (int)downloadId).findFirst();
                	if (book!=null) {
                		// book download completed, move it to the book directory
        	        	realm.beginTransaction();
        	        	book.setDownloadProgress(100);
        	        	book.setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
        	        	book.setOnWishList(false);
        				realm.commitTransaction();

                		// The file move runs off the main thread; until it completes, the book
                		// already reads DOWNLOADED.
                		new DownloadCompletionTask(application, book.getId(), downloadId).execute();
                	}
                	realm.close();
                } else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
                	// something failed, reset the book and remove the download
                	Log.d(TAG, "download failed");

                	Realm realm = Realm.getDefaultInstance();
                	Book book = realm.where(Book.class).equalTo("downloadId", (int)downloadId).findFirst();
                	if (book!=null) {
        	        	realm.beginTransaction();
        	        	book.setDownloadProgress(0);
        	        	book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
        				realm.commitTransaction();
                	}
                	realm.close();

                    // The entry is removed even if no book matched, while the failure notice goes
                    // out only for a matched book.
                    dm.remove(downloadId);

                	if (book!=null) {
                    	application.libraryProvider.markDownloadFailed(book.getId());
                	}
                }
            }
            c.close();
		}
	}
}
