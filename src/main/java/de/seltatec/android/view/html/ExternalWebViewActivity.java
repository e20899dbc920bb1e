/*
 * Stand-alone activity that shows the URL from the "URL_TO_LOAD" intent extra in a WebView, under
 * a custom action-bar header whose back button closes the activity. onCreate sets up the header,
 * the WebView settings and a client whose page callbacks toggle the progress bar and invalidate
 * the options menu. Each invalidation makes onCreateOptionsMenu rebuild the back and forward
 * arrows with colors from the current history. When "OPEN_IN_BROWSER_ENABLED" is true it also adds
 * a share item. onOptionsItemSelected matches items by title and either moves through the history
 * or hands the current URL to another app.
 */
package de.seltatec.android.view.html;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.c.a.e;

import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.view.R;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class ExternalWebViewActivity extends Activity
{	
	private ProgressBar progressBar;
	private WebView webView;

	private void refreshOptionsMenu()
	{
		invalidateOptionsMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.external_webview);

		// The header is inflated without a parent because it becomes the action bar's custom view;
		// title and home icon are turned off so only this header shows.
		View headerLeft = LayoutInflater.from(this).inflate(R.layout.actionbar_header_back, null);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(headerLeft);

		((TextView) findViewById(R.id.textview_main_title)).setText("Externer Webinhalt");

		ImageButton button = (ImageButton) headerLeft.findViewById(R.id.image_button_reader_back);

		// If building the drawable throws IOException, the button is left as inflated and still
		// closes the activity.
		try
		{
			button.setImageDrawable(e.a(getAssets(), "icon_arrow_back.svg", -14540255, getResources().getColor(R.color.LVBColorHeaderIcons)).a(this));
		}
		catch (IOException e)
		{

		}

		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progressbar_webview_loading);

		webView = (WebView) findViewById(R.id.webview_html);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// Unlike the fragment variant, DOM storage is on, so pages can use localStorage.
		webView.getSettings().setDomStorageEnabled(true);

		webView.setWebChromeClient(new WebChromeClient());

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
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
				// Links stay inside this WebView and count as handled; only mailto: links go to
				// another app through ACTION_VIEW.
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

		// The page comes only from the launching intent, so callers must put "URL_TO_LOAD" in the
		// extras.
		String url = getIntent().getStringExtra("URL_TO_LOAD");

		webView.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		int activeColor = getResources().getColor(R.color.LVBColorHeaderIcons);
		int disabledColor = getResources().getColor(R.color.LVBColorHeaderBackground);

		// The share item appears only when the launcher asked for it, since the extra defaults to
		// false; it is added before the arrows.
		boolean showShareButton = getIntent().getBooleanExtra("OPEN_IN_BROWSER_ENABLED", false);

		if (showShareButton)
		{
			ImageUtils.addSvgMenuItem(menu, "menu/icon_share.svg", activeColor, this);
		}

		ImageUtils.addSvgMenuItem(menu, "menu/icon_arrow_back.svg", webView.canGoBack() ? activeColor : disabledColor, this);
		ImageUtils.addSvgMenuItem(menu, "menu/icon_arrow.svg", webView.canGoForward() ? activeColor : disabledColor, this);

		return true;
	}

	@Override
	public void onDetachedFromWindow()
	{
		webView.setVisibility(View.INVISIBLE);

		super.onDetachedFromWindow();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();

			return true;
		}

		if ((item.getTitle().equals("menu/icon_share.svg")))
		{
			// getUrl can be null or blank before any page has loaded; then the tap is consumed and
			// nothing is opened.
			String url = webView.getUrl();

			if (StringUtils.isNotBlank(url))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}

			return true;
		}

		if ((item.getTitle().equals("menu/icon_arrow_back.svg")))
		{
			// A disabled arrow can still be tapped, so history is checked again before moving.
			if (webView.canGoBack())
			{
				webView.goBack();
			}

			return true;
		}

		if (item.getTitle().equals("menu/icon_arrow.svg"))
		{
			if (webView.canGoForward())
			{
				webView.goForward();
			}

			return true;
		}

		// Items matching none of the titles fall through to the base class.
		return super.onOptionsItemSelected(item);
	}
}
