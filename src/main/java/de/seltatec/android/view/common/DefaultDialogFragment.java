/*
 * Gives the app's dialogs their shared lifecycle state. onAttach fetches the application and a
 * toast helper. onCreate opens a Realm and copies the reader's current selection from the
 * application into dialogData, and onDestroy closes that Realm. Subclasses build their view
 * through inflateDialogView, which also sets the dialog title.
 */
package de.seltatec.android.view.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.hotspots.Hotspot;

import io.realm.Realm;

/**
 * Base of the app's dialogs. dialogData is taken from what the reader stored in the application
 * before opening the dialog: the selected hotspot and the id of the book it belongs to.
 */
public class DefaultDialogFragment extends DialogFragment {

    public interface DialogListener {
        void onDialogResult(int which);
    }

    public static class DialogData {
        public Hotspot hotspot;
        public String basePath;
        public String bookFolder;
    }

    /**
     * An inner class, so it uses the enclosing fragment's application; show only works after
     * onAttach has set that field.
     */
    public class Notifier {
        public void show(String message, int length) {
            application.showToast(message, length);
        }
    }

    protected SeltatecAndroidApplication application;
    protected Realm realm;
    protected Notifier notifier;
    protected DialogData dialogData;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so the application is ready when onCreate reads its
        // selection fields.
        application = (SeltatecAndroidApplication) context.getApplicationContext();
        notifier = new Notifier();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is one Realm per fragment instance, open from onCreate until onDestroy; subclasses
        // must not close it themselves.
        realm = Realm.getDefaultInstance();
        // The values are copied once, so selections made in the application later do not reach an
        // open dialog.
        dialogData = new DialogData();
        dialogData.hotspot = application.selectedHotspot;
        dialogData.basePath = application.booksPath;
        dialogData.bookFolder = application.selectedBookId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    protected View inflateDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutResId, String title) {
        // getDialog() is null when the fragment is embedded rather than shown as a dialog, so
        // there is no title to set then.
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(layoutResId, container, false);
    }
}
