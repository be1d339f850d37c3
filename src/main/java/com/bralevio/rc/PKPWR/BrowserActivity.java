/*
 * Shows a full-screen WebView driven by intent extras: Caption sets the title, Url is loaded when
 * non-empty, and Text is rendered as HTML only when no usable Url was loaded.
 */
package com.bralevio.rc.PKPWR;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BrowserActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView wv = new WebView(this);
		setContentView(wv);

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// Each extra is read in its own try, so a failure on one doesn't stop the others from
			// applying.
			try {
				String caption = extras.getString("Caption");
				if(caption != null && caption.length() > 0) {
					setTitle(extras.getString("Caption"));
				}
			} catch (Exception e) {
			}
			boolean have_url = false;
			
			try {
				String url = extras.getString("Url");
				if(url != null && url.length() > 0) {
					wv.loadUrl(url);
					have_url = true;
				}
			} catch (Exception e) {
			}
			
			if(!have_url) {
				try {
					String text = extras.getString("Text");
					if(text != null && text.length() > 0) {
						// loadData reads its data as percent-encoded, so literal percent signs are
						// turned into HTML entities first.
						text = text.replaceAll("%", "&#37;");
						wv.loadData(text, "text/html", "utf-8");
					}
				} catch (Exception e) {
				}
			}
		}
	}
}
