/*
 * Hosts ElementUploadResultActivityFragment and hands it this activity's launch extras, while
 * implementing ElementUploadFragment's host protocol. Upload and cancel notifications finish it
 * with RESULT_OK or RESULT_CANCELED, the reply ElementUploadFragment reads under its upload
 * request code. Preferences are read and written through Tools.
 */
package com.garredor.rainbow.idj.gui.customActivities;

import android.app.Activity;
import android.os.Bundle;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;

public class ElementUploadResultActivity extends Activity implements ElementUploadFragment.ElementUploadFragmentProtocol {

    /**
     * Kept across stop and restart of the same instance, so coming back to the activity does not
     * repeat the upload.
     */
    private boolean _argumentsHandled = false;

    @Override
    public void childElementWasUploaded() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void elementUploadCancelled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public RB_Element getParentElement() {
        // This host supplies no parent element.
        return null;
    }

    @Override
    public String getPreferenceValueForKey(String key) {
        return Tools.getPreferenceValueForKey(key, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_element_upload_result);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Bundle extras = getIntent().getExtras();
        // The extras are handed over on the first start only: each hand-over creates and uploads
        // an element.
        if(extras != null && !_argumentsHandled) {
            ElementUploadResultActivityFragment controller = (ElementUploadResultActivityFragment) getFragmentManager().findFragmentById(R.id.fragment);
            controller.handleArguments(extras);
            _argumentsHandled = true;
        }

    }

    @Override
    public void setPreferenceValue(String key, String value) {
        Tools.setPreferenceValue(key, value, this);

    }
}
