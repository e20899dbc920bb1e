/*
 * Shows the reader's print, download and share buttons and forwards each tap to a
 * SharingSelectionListener. Flags in the arguments decide whether the print and download sections
 * show, and the share section is hidden. updateButtons asks the listener which pages are selected.
 * With two pages both left and right buttons appear; with one, only the left buttons appear,
 * labelled for the current page. Views are bound in onViewCreated, and onActivityCreated, which
 * runs after it, sets visibility and labels, so that order is required.
 */
package de.seltatec.android.view.reader.pdfreader.sharing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.seltatec.android.view.R;

public class SharingFragment extends Fragment {

    private LinearLayout printLayout;
    private LinearLayout downloadLayout;
    private LinearLayout shareLayout;
    private Button printLeftButton;
    private Button printRightButton;
    private Button downloadLeftButton;
    private Button downloadRightButton;
    private Button facebookButton;
    private Button twitterButton;
    private SharingSelectionListener selectionListener;
    private String downloadLeftLabel;
    private String downloadCurrentLabel;
    private String printLeftLabel;
    private String printCurrentLabel;
    /**
     * Starts as {0} so the left buttons have an index to read before any listener answers. The
     * click handlers read this array at tap time, and it changes only through updateButtons.
     */
    private int[] selectedPages = new int[1];

    public static SharingFragment newInstance(boolean printingEnabled, boolean downloadEnabled, boolean sharingEnabled) {
        SharingFragment sharingFragment = new SharingFragment();
        Bundle args = new Bundle();
        args.putBoolean("printingEnabled", printingEnabled);
        args.putBoolean("downloadEnabled", downloadEnabled);
        args.putBoolean("sharingEnabled", sharingEnabled);
        sharingFragment.setArguments(args);
        return sharingFragment;
    }

    /**
     * Must run after onActivityCreated has loaded the labels, since both branches set button text.
     * With a listener returning {12, 13}, the left buttons act on page 12 and the right ones on
     * page 13. With {5}, or an empty array, the right buttons are hidden and the left ones use the
     * current-page labels.
     */
    public void updateButtons() {
        if (selectionListener != null) {
            // Without a listener, the last known pages are kept.
            selectedPages = selectionListener.getSelectedPages();
        }
        if (selectedPages.length > 1) {
            printLeftButton.setText(printLeftLabel);
            printRightButton.setVisibility(View.VISIBLE);
            downloadLeftButton.setText(downloadLeftLabel);
            downloadRightButton.setVisibility(View.VISIBLE);
        } else {
            printLeftButton.setText(printCurrentLabel);
            printRightButton.setVisibility(View.GONE);
            downloadLeftButton.setText(downloadCurrentLabel);
            downloadRightButton.setVisibility(View.GONE);
        }
    }

    public void setSelectionListener(SharingSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each section is shown, or removed from the layout, by its flag in the arguments that
        // newInstance sets.
        printLayout.setVisibility(getArguments().getBoolean("printingEnabled") ? View.VISIBLE : View.GONE);
        downloadLayout.setVisibility(getArguments().getBoolean("downloadEnabled") ? View.VISIBLE : View.GONE);
        shareLayout.setVisibility(View.GONE);

        printLeftLabel = getResources().getString(R.string.lvb_reader_print_page_left);
        printCurrentLabel = getResources().getString(R.string.lvb_reader_print_page_current);
        downloadLeftLabel = getResources().getString(R.string.lvb_reader_download_page_left);
        downloadCurrentLabel = getResources().getString(R.string.lvb_reader_download_page_current);
        // Labels are loaded first because updateButtons reads them.
        updateButtons();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.reader_menu_sharing, null);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume, so the buttons match the current selection when the fragment
        // returns to the screen.
        updateButtons();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        printLayout = (LinearLayout) rootView.findViewById(R.id.layout_reader_menu_sharing_print);
        downloadLayout = (LinearLayout) rootView.findViewById(R.id.layout_reader_menu_sharing_download);
        shareLayout = (LinearLayout) rootView.findViewById(R.id.layout_reader_menu_sharing_share);

        printLeftButton = (Button) rootView.findViewById(R.id.button_reader_menu_sharing_print_left);
        // Left buttons act on selectedPages[0], which is the only page when just one is selected.
        printLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionListener != null) {
                    selectionListener.onPrintPage(selectedPages[0]);
                }
            }
        });

        printRightButton = (Button) rootView.findViewById(R.id.button_reader_menu_sharing_print_right);
        // Right buttons read selectedPages[1] and are visible only when updateButtons found more
        // than one page.
        printRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionListener != null) {
                    selectionListener.onPrintPage(selectedPages[1]);
                }
            }
        });

        downloadLeftButton = (Button) rootView.findViewById(R.id.button_reader_menu_sharing_download_left);
        downloadLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionListener != null) {
                    selectionListener.onDownloadPage(selectedPages[0]);
                }
            }
        });

        downloadRightButton = (Button) rootView.findViewById(R.id.button_reader_menu_sharing_download_right);
        downloadRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionListener != null) {
                    selectionListener.onDownloadPage(selectedPages[1]);
                }
            }
        });

        // The share buttons only forward the tap; the listener decides what to share.
        facebookButton = (Button) rootView.findViewById(R.id.button_reader_menu_sharing_facebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionListener != null) {
                    selectionListener.onFacebookShare();
                }
            }
        });

        twitterButton = (Button) rootView.findViewById(R.id.button_reader_menu_sharing_twitter);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectionListener != null) {
                    selectionListener.onTwitterShare();
                }
            }
        });
    }

    /**
     * Implemented by the host; getSelectedPages supplies the page numbers that the print and
     * download callbacks later receive.
     */
    public interface SharingSelectionListener {

        public void onPrintPage(int pageNumber);

        public void onDownloadPage(int pageNumber);

        public int[] getSelectedPages();

        public void onFacebookShare();

        public void onTwitterShare();
    }
}
