/*
 * Finishes a book download that DownloadManager reported as successful. On a background thread it
 * moves the downloaded file from the app's external downloads folder into the application's books
 * directory and marks the book DOWNLOADED at its latest version. Back on the main thread it
 * removes the DownloadManager entry and tells the library provider whether the move worked. The
 * failed flag is the only hand-off between the two phases.
 */
package de.seltatec.android.core.download;

import android.app.DownloadManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.utils.io.FileUtils;
import de.seltatec.android.domain.book.Book;

import io.realm.Realm;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class DownloadCompletionTask extends AsyncTask<Void, Void, Void> {

	private SeltatecAndroidApplication application;
	private String bookId;
	private long downloadId;
	private Book book;
	/**
	 * Set only in the background phase when any exception occurs; onPostExecute reads it after
	 * doInBackground has returned, so no extra synchronisation is used.
	 */
	private boolean failed;
	
	public DownloadCompletionTask(SeltatecAndroidApplication application, String bookId, long downloadId) {
		this.application = application;
		this.bookId = bookId;
		this.downloadId = downloadId;
	}
	
	protected Void moveDownloadedFile(Void... params) {
		// a background thread needs its own realm instance
		Realm realm = Realm.getDefaultInstance();
		try {
			book = realm.where(Book.class).equalTo("id", this.bookId).findFirst();
			
			if (book != null) {
				// Derives the extension the same way DownloadProvider named the file, so the
				// source path matches: for a URL ending in /Issue.PDF the last segment is
				// lowercased to issue.pdf and the extension is pdf.
				String extension = StringUtils.substringAfterLast(StringUtils.substringAfterLast(book.getDownloadUrl(),"/").toLowerCase(), ".");
				File targetFile = new File(application.booksPath, book.getId()+"."+extension);

				File sourceFile = new File(application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), this.bookId+"."+extension);
				
				if (sourceFile.exists()) {
					// An earlier copy of the book is deleted first so the move lands on a free
					// path.
					if (targetFile.exists()) {
						targetFile.delete();
					}
					Log.d("SELTATEC", "moving: "+sourceFile.getAbsolutePath()+ " to: "+targetFile.getAbsolutePath());
					FileUtils.moveFile(sourceFile, targetFile);
				}				
								
				// Runs even when no source file existed, so the book is still marked downloaded
				// and its version raised to latestVersion.
				realm.executeTransaction(new Realm.Transaction() {
					@Override
					public void execute(Realm realm) {
						book.setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
						book.setVersion(book.getLatestVersion());
					}        
				});
			}
		} catch (Exception e) {
			Log.e("SELTATEC", "could not move downloaded file to book directory");
			e.printStackTrace();
			failed = true;
		} finally {
			realm.close();
		}
		
		return null;
	};
	
	protected void finishDownload(Void result) {
		DownloadManager dm = (DownloadManager)application.getSystemService(Context.DOWNLOAD_SERVICE);
		// The entry is dropped on both outcomes, before the library provider hears the result.
		dm.remove(this.downloadId);
    	
    	if (failed) {
    		application.libraryProvider.markDownloadFailed(this.bookId);
    	} else {
    		application.libraryProvider.notifyDownloadFinished(this.bookId);
    	}
	}

	@Override
	protected Void doInBackground(Void... params) {
		return this.moveDownloadedFile(params);
	}
	
	@Override
    protected void onPostExecute(Void result) {
		this.finishDownload(result);
	}
}
