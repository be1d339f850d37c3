package com.bralevio.rc.PKPWR;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        setTitle(getResources().getString(R.string.app_description));

        ((TextView)findViewById(R.id.slogan)).setText(Localization.getString("PRODUCT_SLOGAN"));
        
        ((TextView)findViewById(R.id.version)).setText(Localization.getString("LABEL_VERSION") + " " +
														Utils.getMyVersion() + " / " +
														Engine.theEngine().user().id());

        String an;
        
        // Apps whose description holds this phrase show the user's about note, with null turned
        // into an empty string; all others show a fixed attribution line.
        if(getResources().getString(R.string.app_description).contains("Radio Companion")) {
            an = Engine.theEngine().user().aboutNote();
            if(an == null) {
            	an = "";
            }
        } else {
        	an = "Powered by Nobex Radio Companion.";
        }
        
        ((TextView)findViewById(R.id.aboutnote)).setText(an);

        ((TextView)findViewById(R.id.copyright)).setText(Localization.getString("PRODUCT_COPYRIGHT"));
	}
}
