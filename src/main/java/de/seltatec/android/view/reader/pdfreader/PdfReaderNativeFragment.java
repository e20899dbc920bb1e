/*
 * An empty fragment subclass that carries a two-value page view mode enum.
 */
package de.seltatec.android.view.reader.pdfreader;

import android.support.v4.app.Fragment;

public class PdfReaderNativeFragment extends Fragment {

    public enum ViewMode {
        SINGLEPAGE, DOUBLEPAGE
    }
}
