/*
 * Shows the imprint as HTML in a dialog. It prefers a copy downloaded earlier and kept in the
 * default shared preferences over the configured "Text". On every resume it renders at once from
 * what it has. Then, if the device is online and the config gives a non-blank "Url", it starts an
 * AsyncTask that downloads that URL on a worker thread, stores a non-blank result and re-renders
 * on the UI thread. A terms section from the configuration is appended when enabled. Tapping the
 * powered-by text or the logo opens an external web page.
 */
package de.seltatec.android.view.imprint;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.view.R;
import de.seltatec.android.view.common.DefaultDialogFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ImprintDialogFragment extends DefaultDialogFragment
{
	private WebView imprintWebView;

	/**
	 * Keeping the id in the arguments bundle lets it survive the system recreating the dialog.
	 */
	public static ImprintDialogFragment newInstance(int appComponentId)
	{
		ImprintDialogFragment imprintDialogFragment = new ImprintDialogFragment();
		Bundle args = new Bundle();
		args.putInt("appComponentId", appComponentId);
		imprintDialogFragment.setArguments(args);
		return imprintDialogFragment;
	}

	private void showImprintText()
	{
		try
		{
			// The imprint config must contain "Text"; if it does not, the JSONException is caught
			// below and nothing is rendered.
			JSONObject imprintConfig = application.configuration.getImprint();

			final String DEFAULT_TEXT = imprintConfig.getString("Text");

			final String KEY_IMPRINT_SYNCED_DE_TEXT = "lvb_preferences_imprint_de";

			String imprintText = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(KEY_IMPRINT_SYNCED_DE_TEXT, null);

			// isEmpty covers both a never-synced null and an empty stored value, and either falls
			// back to the configured text.
			if (StringUtils.isEmpty(imprintText))
			{
				imprintText = DEFAULT_TEXT;
			}

			String agb = "";

			JSONObject conditionsConfig = application.configuration.getTermsAndConditions();

			// The terms are added only when that config exists and "Enabled" is true. The
			// statement is looked up by the upper-cased device language, e.g. "de" becomes "DE".
			if (conditionsConfig != null)
			{
				boolean conditionsConfigEnabled = conditionsConfig.optBoolean("Enabled", false);

				if (conditionsConfigEnabled)
				{
					String lang = Locale.getDefault().getLanguage().toUpperCase();

					agb = application.configuration.getPrivacyStatement(lang);
				}
			}

			if (StringUtils.isNotBlank(agb))
			{
				// A bold localized title and two line breaks are appended directly after the
				// imprint HTML, followed by the statement.
				String conditionHeader = "<b>" + getResources().getString(R.string.lvb_info_terms_and_conditions) + "</b><br/><br/>";

				imprintText += conditionHeader + agb;
			}

			// The imprint fragment is wrapped in a full document with inline CSS for font size,
			// margins and heading spacing.
			String htmlContent = "<html><head><style type=\"text/css\">body { font-size: 13px; padding: 0px; margin: 10px; line-height: 20px;} h4 { font-size: 13px; margin-top: 2px; margin-bottom: 20px; } h3 { margin-bottom: 5px; } \n" + "" + "</style></head><body>" + imprintText + "<p></p></body></html>";

			String mimeType = "text/html";
			String encoding = "utf-8";

			imprintWebView.loadDataWithBaseURL("", htmlContent, mimeType, encoding, null);
		}
		catch (Exception e)
		{
			Log.e("SELTATEC", "could not update imprint html: " + e.getMessage());
		}
	}

	private class ImprintSyncTask extends AsyncTask<String, String, String>
	{
		private final String url;

		public ImprintSyncTask(String url)
		{
			this.url = url;
		}

		/**
		 * Reads the constructor's URL line by line and joins the lines with no separator, so "a"
		 * and "b" become "ab"; any failure yields null.
		 */
		protected String downloadImprint(String... imprints)
		{
			String resultContent = null;

			try
			{
				URL importUrl = new URL(url);

				try (BufferedReader in = new BufferedReader(new InputStreamReader(importUrl.openStream())))
				{
					// The result becomes "" only once the stream has opened, so an empty response
					// gives "" while a failure gives null, and saveImprint skips both.
					resultContent = "";

					String inputLine;

					while ((inputLine = in.readLine()) != null)
					{
						resultContent += inputLine;
					}
				}
			}
			catch (Exception e)
			{
				Log.e("SELTATEC", "could not sync imprint: " + e.getMessage());
				resultContent = null;
			}

			return resultContent;
		}

		protected void saveImprint(String resultContent)
		{
			// A blank or null download keeps the previously stored copy. commit writes
			// synchronously, so showImprintText reads the new value.
			if (StringUtils.isNotBlank(resultContent))
			{
				final String KEY_IMPRINT_SYNCED_DE_TEXT = "lvb_preferences_imprint_de";

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(KEY_IMPRINT_SYNCED_DE_TEXT, resultContent);
				editor.commit();

				showImprintText();
			}
		}

		@Override
		protected String doInBackground(String... imprints)
		{
			// Runs on a worker thread; onPostExecute then runs on the UI thread, where saveImprint
			// can touch the WebView.
			return downloadImprint(imprints);
		}

		protected void onPostExecute(String resultContent)
		{
			saveImprint(resultContent);
		}
	}; // ImprintSyncTask

	private void syncImprint()
	{
		Context context = getActivity();

		// When offline no sync is attempted, and the stored or default text stays on screen.
		if (!WebUtils.isOnline(context))
		{
			return;
		}

		try
		{
			JSONObject imprintConfig = application.configuration.getImprint();

			final String IMPRINT_URL = imprintConfig.getString("Url");

			if (StringUtils.isNotBlank(IMPRINT_URL))
			{
				ImprintSyncTask syncTask = new ImprintSyncTask(IMPRINT_URL);
				// Nothing is passed to execute; the task uses the URL given to its constructor.
				syncTask.execute();
			}
		}
		catch (JSONException e)
		{
			Log.e("SELTATEC", "could not sync imprint: " + e.getMessage());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		int layoutId = R.layout.imprint_dialog;

		String dialogTitle = getString(R.string.lvb_info_imprint);

		View v = inflateDialogView(inflater, container, savedInstanceState, layoutId, dialogTitle);

		imprintWebView = (WebView) v.findViewById(R.id.webview_imprint);

		imprintWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

		TextView poweredBy1 = (TextView) v.findViewById(R.id.textview_imprint_powered_by1);

		ImageView imprintLogo = (ImageView) v.findViewById(R.id.image_imprint_logo);

		// One listener is shared by the powered-by text and the logo, and it opens a fixed web
		// page in another app through ACTION_VIEW.
		View.OnClickListener lvbPageOpenClickHandler = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse("https://www.vendor.example"));
				startActivity(browserIntent);
			}
		};

		poweredBy1.setOnClickListener(lvbPageOpenClickHandler);
		imprintLogo.setOnClickListener(lvbPageOpenClickHandler);

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Rendering first shows content at once; a successful sync may render the dialog a second
		// time.
		showImprintText();
		// now, start syncing the imprint:

		syncImprint();
	}
}
