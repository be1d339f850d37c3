/*
 * Shows a localized TCP streaming warning with OK and Cancel buttons, returning RESULT_OK only
 * when OK is pressed and RESULT_CANCELED on any other exit. Whenever the activity stops with the
 * don't-show-again box ticked, the user preference is set and saved.
 */
package com.bralevio.rc.PKPWR;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

/** 
 * TCP Streaming warning activity
 */
public class TcpWarningActivity 
  extends Activity
  implements View.OnClickListener
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.tcpwarning);
    ((TextView)findViewById(R.id.tcpWarningText)).setText(Localization.getString("LABEL_PLAY_TCP_WARNING"));
    ((CheckBox)findViewById(R.id.dontShowAgain)).setText(Localization.getString("ANDROID_DONT_SHOW_AGAIN"));
    ((Button)findViewById(R.id.ok)).setText(Localization.getString("BUTTON_OK"));
    ((Button)findViewById(R.id.ok)).setOnClickListener(this);
    ((Button)findViewById(R.id.cancel)).setText(Localization.getString("BUTTON_CANCEL"));
    ((Button)findViewById(R.id.cancel)).setOnClickListener(this);
    
    // Cancelled is the default, so leaving by back or any path other than OK counts as cancel.
    setResult(RESULT_CANCELED);
  }

  protected void onStop()
  {
    // Checked on every stop, not only after OK, so the preference is saved even when the user
    // cancels.
    if (((CheckBox)findViewById(R.id.dontShowAgain)).isChecked())
    {
      Engine.theEngine().user().setDontShowTCPStreamingWarning();
      Engine.theEngine().user().saveToPersistentStore();
    }
    super.onStop();
  }
  
  public void onClick(View view)
  {
    // Any other click, such as Cancel, keeps the default cancelled result.
    if (view.equals(findViewById(R.id.ok)))
    {
      setResult(RESULT_OK);
    }
    finish();
  }
}
