/*
 * Hosts the upload fragment declared in the layout and holds the parent element that an uploaded
 * photo will be attached to. The element arrives through displayLoadedData or the saved state and
 * is pushed to the fragment so it lays itself out, while the fragment can also read it back
 * through getParentElement. Cancelling closes the activity; a finished upload shows a success
 * message, clears the element and closes.
 */
package com.garredor.rainbow.idj.gui.customActivities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.AbstractRemoteActivity;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

/**
 * Activité qui chapeaute le ElementUploadFragment pour envoyer une photo liée à un élément parent
 */
public class ElementUploadActivity extends AbstractRemoteActivity implements ElementUploadFragment.ElementUploadFragmentProtocol
{
    public static int UPLOAD_PHOTO = 1;

    public static final String ELEMENT_RESTORE_KEY = "element";

    ElementUploadFragment _uploadFragment;

    RB_Element _parentElement;

// Overrides
// -----------------------------------------------------------------------------------------------------
    @Override
    protected int getXMLresourceID()
    {
        return R.layout.activity_element_upload;
    }

    @Override
    protected int getXMLmainLayoutID()
    {
        return R.id.container;
    }

    @Override
    protected void displayLoadedData(RB_Data data,RB_DataRequest originRequest)
    {
        // Only element data is kept; anything else is ignored. If the fragment is not found yet,
        // only the field is set and the fragment can still read it through getParentElement.
        if (data instanceof RB_Element)
        {
            _parentElement = (RB_Element) data;

            if (_uploadFragment != null)
            {
                _uploadFragment.layoutForParentElement(_parentElement);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Looked up before the restore below so that the restored element can be passed to the
        // fragment.
        _uploadFragment = (ElementUploadFragment) getSupportFragmentManager().findFragmentById(R.id.upload_fragment);

        if (savedInstanceState != null)
        {
            RB_Element element = (RB_Element) savedInstanceState.getSerializable(ELEMENT_RESTORE_KEY);

            if (element != null)
            {
                // A null request stands for data restored locally rather than loaded.
                displayLoadedData(element, null);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle  bundle)
    {
        super.onRestoreInstanceState(bundle);

        // Sets the field again from the same key after onCreate has already restored it.
        _parentElement = (RB_Element) bundle.getSerializable(ELEMENT_RESTORE_KEY);

    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        bundle.putSerializable(ELEMENT_RESTORE_KEY,_parentElement);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The fragment starts the location settings and Play services screens through this
        // activity, so their results arrive here and are handed on to it.
        if (requestCode == ElementUploadFragment.REQUEST_CHECK_SETTINGS || requestCode == ElementUploadFragment.GOOGLE_PLAY_FIX_RESULT_CODE)
            _uploadFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Interface
     */
    @Override
    public RB_Element getParentElement()
    {
        return _parentElement;
    }

    @Override
    public void elementUploadCancelled()
    {
        finish();
    }

    @Override
    public void childElementWasUploaded()
    {
        Toast.makeText(this, R.string.photo_upload_send_result_success_message,Toast.LENGTH_LONG).show();

        // Cleared so getParentElement returns null from here on.
        _parentElement = null;
        finish();
    }
// -----------------------------------------------------------------------------------------------------
}
