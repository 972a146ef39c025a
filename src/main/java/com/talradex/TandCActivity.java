/*
 * Shows the license text from R.raw.license in a scrollable view and reports the user's choice to
 * the activity that started it. Accept returns RESULT_OK, Cancel returns RESULT_CANCELED, and Back
 * does nothing, so the user must press one of the buttons to leave.
 */
package com.talradex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * This activity allows the user to accept t&c
 *
 */
public class TandCActivity extends FragmentActivity {
	private Button acceptButton;
	private Button cancelButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.tandc_layout,(ViewGroup) findViewById(R.id.TandCView));
		TextView licenseText = (TextView)layout.findViewById(R.id.licenseText1);
		String sText = LicenseFragment.readTextFile(layout.getContext(), R.raw.license);
		licenseText.setMovementMethod(new ScrollingMovementMethod());
		licenseText.setText(sText);
		// The buttons are looked up through the activity, so the content view has to be set before
		// the findViewById calls below.
		setContentView(layout);
		
		acceptButton = (Button) findViewById(R.id.acceptTandC);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The returned intent carries no extras; only the result code differs between the
                // two buttons.
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
            }
        });
        
        cancelButton = (Button) findViewById(R.id.cancelTandC);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                setResult(RESULT_CANCELED, i);
                finish();
            }
        });
		
	}
	
	/**
     * Ignore the back button so the terms must be accepted or declined.
     */
    @Override
    public void onBackPressed() {
        return;
    }
	

}
