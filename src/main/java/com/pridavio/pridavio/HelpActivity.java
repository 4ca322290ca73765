/*
 * Shows the help text, stored as an HTML string resource, in a scrollable text view and always
 * returns a cancelled result.
 */
package com.pridavio.pridavio;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.widget.TextView;

public class HelpActivity extends Activity { 

	private static final String TAG = "HelpActivity";

	private static final boolean D = BuildConfig.DEBUG;
	
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	  setContentView(R.layout.help_screen);
	  setResult(Activity.RESULT_CANCELED);

	  TextView helpTV = (TextView) findViewById(R.id.helpTextView);
	  // Html.fromHtml turns the markup into styled text, and the ScrollingMovementMethod set on
	  // the next line lets the view scroll long text by itself.
	  helpTV.setText(Html.fromHtml(getString(R.string.help_htmltext)));
	  helpTV.setMovementMethod(new ScrollingMovementMethod());
	  

	 }
	 
	 @Override
	 protected void onDestroy() {
	  super.onDestroy();

	 }
	 
}
