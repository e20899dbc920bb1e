/*
 * Starts a book download through Android's DownloadManager and follows it until it ends.
 * startDownload reads the book from Realm, builds a request that targets the app's external
 * downloads folder and may carry a Basic authorization header, then enqueues it. It records the
 * DOWNLOADINPROGRESS state and the download id on the book. A separate thread then polls the
 * download's row and writes percentage progress into the book. The final move and state changes
 * are left to DownloadReceiver and DownloadCompletionTask, which find the book by that stored id.
 */
package de.seltatec.android.core.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import de.ihklimburg.magazin.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;

import io.realm.Realm;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class DownloadProvider {

	protected final JSONObject json;
	private static final String TAG = DownloadProvider.class.getName();
	
	public DownloadProvider (JSONObject json) {
		this.json = json;
	}

	public void startDownload(final String bookId, User user, Activity activity) {
		SeltatecAndroidApplication application = (SeltatecAndroidApplication)activity.getApplication();
		
		// Nothing is shown, queued or stored when the application reports no connection.
		if (application.checkInternetConnection(activity)) {
			Realm realm = Realm.getDefaultInstance();
			final Book book = realm.where(Book.class).equalTo("id",bookId).findFirst();
			
			application.showToast(String.format(application.getResources().getString(R.string.lvb_library_download_started), book.getTitle()), Toast.LENGTH_SHORT);
			
			final DownloadManager downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
			String url = book.getDownloadUrl();
			Uri Download_Uri = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
			
			if (application.authenticator != null) {
				// The header value is the base64 of user:password with NO_WRAP, since a wrapped
				// value would put a line break inside the header.
				String auth = application.authenticator.getPasswordAuthentication().getUserName()+":"+String.valueOf(application.authenticator.getPasswordAuthentication().getPassword());
				String encoding = Base64.encodeToString(auth.getBytes(),Base64.NO_WRAP);
				
				request.addRequestHeader("Authorization", "Basic "+encoding);
			}
			
			// Set the title of this download, to be displayed in notifications (if enabled).
			request.setTitle(book.getTitle());
			
			// Set a description of this download, to be displayed in notifications (if enabled)
			request.setDescription(book.getId());
			request.setVisibleInDownloadsUi(true);
			// System notifications are hidden; progress is instead tracked on the book by the
			// polling thread below.
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

			String extension = StringUtils.substringAfterLast(StringUtils.substringAfterLast(book.getDownloadUrl(),"/").toLowerCase(), ".");
			
			// The file name is the book id plus the URL's lowercased extension, the exact name
			// DownloadCompletionTask later looks for in the same folder.
			request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, book.getId()+"."+extension);
			
			// The id is narrowed to int because the book stores it that way; DownloadReceiver
			// casts the broadcast id the same way when it looks the book up.
			final int downloadId = (int)downloadManager.enqueue(request); 
			
			realm.beginTransaction();
			book.setInstallationState(Book.InstallationState.DOWNLOADINPROGRESS.getValue());
			book.setDownloadId(downloadId);
			realm.commitTransaction();
			realm.close();
			
			// The loop ends once the row reports success or failure, or once reading it throws,
			// for example when the row is gone and the cursor has no first row.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Cursor cursor = null;
					int lastProgressUpdate = 0;
					// a background thread needs its own realm instance
					Realm realm = Realm.getDefaultInstance();
					// This is the thread's own Book object, bound to the realm opened just above;
					// the outer book object belongs to the calling thread's realm, which is
					// already closed.
					Book book = realm.where(Book.class).equalTo("id",bookId).findFirst();
					
					boolean downlodInProgress = true;
					
					while (downlodInProgress) {
					    DownloadManager.Query q = new DownloadManager.Query();
					    q.setFilterById(downloadId);
	
					    cursor = downloadManager.query(q);
					    cursor.moveToFirst();
					    try {
						    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
						    	downlodInProgress=false;
						    }
						    
						    if (status == DownloadManager.STATUS_FAILED) {
						    	int _statusMsgId = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
						    	Log.d(TAG, "download failed, reason: "+_statusMsgId);
						    }
					        
					        // the total size is -1 or 0 until the server has sent it
					        int totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					        // Example: 3,500,000 of 10,000,000 bytes gives 350,000,000 /
					        // 10,000,000 = 35; the 100l factor makes the multiplication long, so
					        // the product does not overflow int before dividing.
					        int progress = totalSize <= 0 ? 0 : Math.round( (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) * 100l) /totalSize);
					        
					        // only update when percentage is bigger by 10
					        if ((progress-lastProgressUpdate) >= 10) {
					        	// After a write at 35, a later reading of 42 is skipped
					        	// (difference 7) and 45 is written, so a download causes at most
					        	// about ten Realm write transactions.
					        	lastProgressUpdate = progress;
				        		realm.beginTransaction();
				        		book.setDownloadProgress(progress);
					        	realm.commitTransaction();
				        	}
					        
					    } catch (RuntimeException e) {
					    	Log.d(TAG, "download error: "+e.getMessage());
				    		downlodInProgress = false;
					    }
					    
				        cursor.close();
					}
					realm.close();
				}
			}).start();
		}
	}
}
