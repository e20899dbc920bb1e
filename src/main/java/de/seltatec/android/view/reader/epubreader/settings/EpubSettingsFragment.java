package de.seltatec.android.view.reader.epubreader.settings;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import de.seltatec.android.core.utils.graphics.IconDrawable;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.view.R;
import de.seltatec.android.view.reader.epubreader.EpubFont;

import java.util.ArrayList;

/**
 * Fragment for the epub settings menu.
 * Allows setting the font size, line height, book font and a night mode.
 */
public class EpubSettingsFragment extends Fragment {

	// Switch for the night mode
	private Switch nightModeSwitch;

	// Text view for the night mode label ("Night mode")
	private TextView nightModeLabel;

	// Image views with the settings icons
	private ImageView lineHeightSmallIcon, lineHeightBigIcon;

	// Seek bars for setting the line height and font size
	private SeekBar fontSizeSeekBar, lineHeightSeekBar;

	// Array of available fonts
	private ArrayList<EpubFont> availableFonts;

	// Array of possible font sizes
	private float[] availableFontSizes;

	// Array of possible line heights
	private float[] availableLineHeights;

	// Current font
	private int fontIndex;

	// Current font size, line height and night mode
	private int fontSize, lineHeight, nightMode;

	// Container with the font (names) to be displayed
	// The current font will be displayed in bold.
	private ViewGroup fontsContainer;

	// Listener for the setting changes.
	private EpubSetttingsChangeListener changeListener;

	/**
	 * fontIndex, fontSize and lineHeight are indices into availableFonts, availableFontSizes and
	 * availableLineHeights, not actual values. A nightMode of 1 means on.
	 */
	public static EpubSettingsFragment newInstance(ArrayList<EpubFont> availableFonts, float[] availableFontSizes, float[] availableLineHeights, int nightMode, int fontIndex, int fontSize, int lineHeight)
	{
		EpubSettingsFragment fragment = new EpubSettingsFragment();

		Bundle args = new Bundle();

		// Set available fonts, sizes and line heights
		args.putSerializable("availableFonts", availableFonts);
		args.putFloatArray("availableFontSizes", availableFontSizes);
		args.putFloatArray("availableLineHeights", availableLineHeights);

		// Set current settings
		args.putInt("currentMode", nightMode);
		args.putInt("currentFont", fontIndex);
		args.putInt("currentFontSize", fontSize);
		args.putInt("currentLineHeight", lineHeight);

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Refill the fontsContainer container with a text view for each available font.
	 * Display the currently chosen font in bold.
     */
	private void refreshFontViews() {
		// Left margin 25dp and top/bottom margin 8dp for each font entry.
		int horizontalPadding = ImageUtils.dpToPx(getActivity(), 25);
		int verticalPadding = ImageUtils.dpToPx(getActivity(), 8);

		// Clearing first keeps repeated refreshes from duplicating the font entries.
		fontsContainer.removeAllViews();

		int fontNumber = 0;
		for (EpubFont font : availableFonts) {
			// Copy for the click listener. fontNumber keeps changing, so the listener cannot
			// capture it.
			final int finalFontNumber = fontNumber;
			TextView fontTextView = new TextView(getActivity());
			fontTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
			fontTextView.setTypeface(fontTextView.getTypeface(), fontNumber == fontIndex ? Typeface.BOLD : Typeface.NORMAL);
			fontTextView.setText(font.getName());

			// Set margins of the font view
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(horizontalPadding, verticalPadding, 0, verticalPadding);
			fontTextView.setLayoutParams(layoutParams);

			fontsContainer.addView(fontTextView);

			fontTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (changeListener != null) { // Inform listener
						// Only the listener is informed. The bold entry does not move until
						// setFontIndex is called.
						changeListener.onFontChanged(finalFontNumber);
					}
				}
			});
			// fontNumber stays equal to the font's position in availableFonts, which is the index
			// reported to the listener.
			fontNumber++;
		}
	}

	/**
	 * Set the current font, including redisplay.
	 * @param fontIndex	font index to be set as current font
     */
	public void setFontIndex(int fontIndex) {
		this.fontIndex = fontIndex;
		// Needs the views from onViewCreated, since fontsContainer is null before that. The same
		// applies to the other setters.
		refreshFontViews();
	}

	/**
	 * Set change listener, so that font, line height, font size and night mode changes
	 * can be upcalled.
	 * @param listener	listener to be set
     */
	public void setChangeListener(EpubSetttingsChangeListener listener) {
		this.changeListener = listener;
	}

	/**
	 * Set the font size to be displayed.
	 * @param fontSize	font size to be set
     */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		// Changing the progress from code also fires onProgressChanged (fromUser false), so the
		// change listener is informed too when the value differs. Progress above the seek bar's
		// max is clamped to it.
		fontSizeSeekBar.setProgress(fontSize);
	}

	/**
	 * Set the line height to be displayed.
	 * @param lineHeight	line height to be set
     */
	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
		lineHeightSeekBar.setProgress(lineHeight);
	}

	/**
	 * Set the night mode to be displayed.
	 * @param nightMode	night mode to be set
     */
	public void setNightMode(int nightMode) {
		this.nightMode = nightMode;
		// Any value other than 1 leaves the switch off. setChecked fires the checked-change
		// listener when the state changes.
		nightModeSwitch.setChecked(nightMode == 1);
	}


	@Override
	@SuppressWarnings("unchecked")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Saved state takes priority over the arguments. Both use the same keys, so the line
		// height below can be read from either.
		Bundle bundle = null;
		if (savedInstanceState != null) {
			availableFonts = (ArrayList<EpubFont>) savedInstanceState.getSerializable("availableFonts");
			availableFontSizes = savedInstanceState.getFloatArray("availableFontSizes");
			availableLineHeights = savedInstanceState.getFloatArray("availableLineHeights");
			nightMode = savedInstanceState.getInt("currentMode");
			fontIndex = savedInstanceState.getInt("currentFont");
			fontSize = savedInstanceState.getInt("currentFontSize");
			bundle = savedInstanceState;
		} else {
			availableFonts = (ArrayList<EpubFont>) getArguments().getSerializable("availableFonts");
			availableFontSizes = getArguments().getFloatArray("availableFontSizes");
			availableLineHeights = getArguments().getFloatArray("availableLineHeights");
			nightMode = getArguments().getInt("currentMode");
			fontIndex = getArguments().getInt("currentFont");
			fontSize = getArguments().getInt("currentFontSize");
			bundle = getArguments();
		}
		lineHeight = bundle.getInt("currentLineHeight");

		// Set line height icons
		IconDrawable icon;
		icon = new IconDrawable(getActivity(), R.drawable.icon_lineheight_small, Color.BLACK, null, null, 4);
		lineHeightSmallIcon.setImageDrawable(icon);
		icon = new IconDrawable(getActivity(), R.drawable.icon_lineheight_big, Color.BLACK, null, null, 4);
		lineHeightBigIcon.setImageDrawable(icon);

		nightModeLabel.setText(this.getResources().getText(R.string.lvb_epubreader_settings_mode_night));

		nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				nightMode = isChecked ? 1 : 0;
				if (changeListener != null) { // inform listener
					changeListener.onNightModeChanged(isChecked);
				}
			}
		});

		// Set max values and onSeekBarChangeListeners of seekbars
		fontSizeSeekBar.setMax(availableFontSizes.length - 1);
		fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				fontSize = progress;
				if (changeListener != null) {
					// progress is an index into availableFontSizes, not a size.
					changeListener.onFontSizeChanged(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
		lineHeightSeekBar.setMax(availableLineHeights.length - 1);
		lineHeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				lineHeight = progress;
				if (changeListener != null) {
					// progress is an index into availableLineHeights, not a height.
					changeListener.onLineHeightChanged(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// Set current font, font size, line height and night mode
		setFontIndex(fontIndex);
		setFontSize(fontSize);
		setLineHeight(lineHeight);
		setNightMode(nightMode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.epubreader_menu_settings, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Mirrors the keys of newInstance so a restored fragment rebuilds the same state.
		outState.putSerializable("availableFonts", availableFonts);
		outState.putFloatArray("availableFontSizes", availableFontSizes);
		outState.putFloatArray("availableLineHeights", availableLineHeights);
		outState.putInt("currentMode", nightMode);
		outState.putInt("currentFont", fontIndex);
		outState.putInt("currentFontSize", fontSize);
		outState.putInt("currentLineHeight", lineHeight);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// These lookups run before onActivityCreated, which relies on them.
		nightModeSwitch = (Switch) view.findViewById(R.id.switch_reader_menu_header);
		nightModeLabel = (TextView) view.findViewById(R.id.textview_reader_menu_header_switch);

		lineHeightSmallIcon = (ImageView) view.findViewById(R.id.imageview_epubreader_settings_lineheight_small);
		lineHeightBigIcon = (ImageView) view.findViewById(R.id.imageview_epubreader_settings_lineheight_big);

		fontSizeSeekBar = (SeekBar) view.findViewById(R.id.seekbar_epubreader_font_size);
		lineHeightSeekBar = (SeekBar) view.findViewById(R.id.seekbar_epubreader_line_height);

		fontsContainer = (ViewGroup) view.findViewById(R.id.layout_epubreader_settings_fonts);
	}

	/**
	 * Callback to be implemented for upcalling the setting changes.
	 */
	public interface EpubSetttingsChangeListener {
		void onNightModeChanged(boolean nightMode);
		void onFontChanged(int fontIndex);
		void onFontSizeChanged(int fontSize);
		void onLineHeightChanged(int lineHeight);
	}
}
