/*
 * Shows a web page, whose address comes from the app component's config key "ContentUrl", inside a
 * fragment with back and forward menu arrows. onCreateView builds the WebView and a client whose
 * page-start, page-finish and error callbacks toggle the progress bar and invalidate the options
 * menu. That invalidation makes onCreateOptionsMenu run again and recolour the arrows from
 * canGoBack/canGoForward. onResume loads the configured URL on every resume, so it depends on
 * onCreateView having already set webView. Menu taps are matched by title against the same strings
 * passed to addSvgMenuItem.
 */
package de.seltatec.android.view.external;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.view.AppComponentFragment;
import de.seltatec.android.view.R;

import org.json.JSONException;

public class ExternalContentFragment extends AppComponentFragment
{
	protected boolean menuReady;
	
	protected WebView webView;
	private ProgressBar progressBar;
	
	private void refreshOptionsMenu()
	{
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Keeping the id in the arguments bundle lets it survive the system recreating the fragment,
	 * which constructor parameters would not.
	 */
	public static ExternalContentFragment newInstance(int appComponentId)
	{
		ExternalContentFragment fragment = new ExternalContentFragment();

		Bundle args = new Bundle();
		args.putInt("appComponentId", appComponentId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set before requesting the options menu so that the first onCreateOptionsMenu call
		// already adds both arrows.
		menuReady = true;

		this.setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		if (menuReady)
		{
			// An arrow gets the header icon color when that direction of history exists and the
			// header background color otherwise, so it is rebuilt on every menu invalidation.
			int activeColor = getResources().getColor(R.color.LVBColorHeaderIcons);

			int disabledColor = getResources().getColor(R.color.LVBColorHeaderBackground);

			ImageUtils.addSvgMenuItem(menu, "menu/icon_arrow_back.svg", webView.canGoBack() ? activeColor : disabledColor, getActivity());
			ImageUtils.addSvgMenuItem(menu, "menu/icon_arrow.svg", webView.canGoForward() ? activeColor : disabledColor, getActivity());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.external_webview, container, false);

		progressBar = (ProgressBar) v.findViewById(R.id.progressbar_webview_loading);

		webView = (WebView) v.findViewById(R.id.webview_html);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);

		webView.setWebChromeClient(new WebChromeClient());

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// Each page state change shows or hides the spinner and invalidates the menu so
				// the arrow colors follow the new history; any exception here is swallowed.
				try
				{
					progressBar.setVisibility(View.GONE);
					refreshOptionsMenu();
				}
				catch (Exception e)
				{

				}
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				try
				{
					progressBar.setVisibility(View.GONE);
					refreshOptionsMenu();
				}
				catch (Exception e)
				{

				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				try
				{
					progressBar.setVisibility(View.VISIBLE);
					refreshOptionsMenu();
				}
				catch (Exception e)
				{

				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Every link except mailto: is loaded into this same WebView, and returning true
				// tells WebView the app handled it. A mailto: link is handed to another app
				// through ACTION_VIEW.
				if (!url.startsWith("mailto:"))
				{
					view.loadUrl(url);

					return true;
				}

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);

				return true;
			}
		});

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// Items are identified by title, the same string given to addSvgMenuItem; navigation is
		// checked again because a disabled arrow can still be tapped. Every item is reported as
		// handled.
		if ((item.getTitle().equals("menu/icon_arrow_back.svg")))
		{
			if (webView.canGoBack())
			{
				webView.goBack();
			}
		}
		else if (item.getTitle().equals("menu/icon_arrow.svg"))
		{
			if (webView.canGoForward())
			{
				webView.goForward();
			}
		}

		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		try
		{
			// A missing "ContentUrl" key throws JSONException, which is only logged and leaves the
			// WebView on whatever it last showed.
			String url = appComponent.getConfig().getString("ContentUrl");
			webView.loadUrl(url);
		}
		catch (JSONException e)
		{
			Log.e("SELTATEC", "could not load external content: " + e.getMessage());
		}
	}
}
