/*
 * Shows the comments attached to an element taken from the saved state or the intent extras,
 * reloading them every 30 s through a timer and after each successful post. The user manager's
 * check picks the bottom bar: a valid user gets the text field and send button, and every other
 * outcome shows a register button. That button opens the connection screen, and its result
 * triggers a new check. Each row is built from the comment list, with a separate layout for the
 * current user's own comments and a red poster name for admin comments. Once data is displayed,
 * the list selects its last row.
 */
package com.garredor.rainbow.idj.gui.customActivities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garredor.rainbow.api.retriever.DataObjectObserver;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.api.types.DataObject;
import com.garredor.rainbow.api.types.User;
import com.garredor.rainbow.api.user_management.UserCreationDelegate;
import com.garredor.rainbow.api.user_management.UserManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.gui.AbstractRemoteListActivity;
import com.garredor.rainbow.idj.gui.UserManagement.UserConnectActivity;
import com.garredor.rainbow.idj.gui.customViews.RB_Button;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.datatypes.RB_DataCommentList;
import com.garredor.rainbow.idj.model.datatypes.RB_DataUploadResult;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;
import com.garredor.rainbow.idj.model.retriever.RB_UploadHandlerDelegate;
import com.garredor.rainbow.idj.model.retriever.RB_UploadRequest;

import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Affiche une liste de commentaires sur un élement
 */
public class ElementCommentActivity extends AbstractRemoteListActivity implements
        UserCreationDelegate,RB_UploadHandlerDelegate,UserManager.UserManagerProtocol, DataObjectObserver
{
    /**
     * Element auquel les commentaires s'attachent
     */
    public final static String  kELEMENT_KEY = "ELEMENT";

    /// Intervalle de rafraichissement automatique
    private final static long REFRESH_INTERVAL = 30000; // 30s en ms

    /**
     * Request code for the connection screen; onActivityResult matches it to check the current
     * user again.
     */
    private final static int REGISTER_USER_DIALOG = 10;


    /// Gestion de la mise à jour automatique de la liste des commentaires
    private Timer _timer;
    /**
     * Element whose comments are listed and to which new comments are sent; it stays null if
     * neither the saved state nor the intent carried one, and refreshCommentList then does
     * nothing.
     */
    private RB_Element _element;

    /// formateur de dates
    private SimpleDateFormat _dateFormatter;

    /**
     * Hides the register button and shows the input; the widgets are looked up and the watcher
     * added only on the first call, while _commentTextEdit is still null, so later calls (a valid
     * user found, then a user created) never stack watchers.
     */
    private void displayCommentTextEdit() {
        findViewById(R.id.comment_register_button).setVisibility(View.GONE);

        if (_commentTextEdit == null)
        {
            _commentSendButton = (RB_Button) findViewById(R.id.comment_send_button);
            _commentTextEdit = (EditText) findViewById(R.id.comment_text_edit);

            _commentTextEdit.addTextChangedListener(new TextWatcher()
            {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Send is enabled only while the field holds at least one character, so
                    // clearing the field disables it again.
                    _commentSendButton.setEnabled(s.length() > 0);
                }
            });
        }

        _commentTextEdit.setVisibility(View.VISIBLE);
        _commentSendButton.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the connection screen without a transition; its result comes back to onActivityResult
     * under REGISTER_USER_DIALOG.
     */
    public void registerButtonPressed(View v)
    {
        Intent intent = new Intent(this, UserConnectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, REGISTER_USER_DIALOG );
    }

    /**
     * Caches a row's three text views; it is stored as the row's tag so a recycled row skips the
     * findViewById calls.
     */
    private class CommentViewHolder
    {
        TextView  textTF;
        TextView  dateTF;
        TextView  posterNameTF;
    }

    /// widgets
    private EditText _commentTextEdit;
    private RB_Button _commentSendButton;

    /**
     * Reverse of displayCommentTextEdit: shows the register button and hides the input and send
     * button.
     */
    private void displayRegisterButton()
    {
        View v = findViewById(R.id.comment_register_button);
        v.setVisibility(View.VISIBLE);

        v = findViewById(R.id.comment_text_edit);
        v.setVisibility(View.GONE);

        v = findViewById(R.id.comment_send_button);
        v.setVisibility(View.GONE);
    }

    /**
     * Lance le téléchargement de la liste de commentaires
     */
    private void refreshCommentList()
    {
        if (_element != null)
        {
            _element.downloadCommentList(this);
        }
    }

    @Override
    protected int getXMLresourceID()
    {
        return R.layout.element_comment_activity;
    }

    @Override
    protected boolean supportSearchFeature() {
        return false;
    }


    @Override
    protected boolean shouldDisplayDivider() {
        return true;
    }

    @Override
    protected boolean needsData() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The date pattern comes from a string resource; getView formats each comment date with
        // it.
        _dateFormatter = new SimpleDateFormat(getString(R.string.comment_date_format));
        _timer = new Timer("RefreshTimer");
        // The first run comes 30 s after creation, then every 30 s; the task runs on the timer's
        // own thread, so the download is posted to the list view to start on the UI thread.
        _timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                _listView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        refreshCommentList();
                    }
                });
            }
        }, REFRESH_INTERVAL,REFRESH_INTERVAL);

        // On a first creation there is no saved state, so the intent extras are read under the
        // same key; a recreated activity gets the element stored by onSaveInstanceState.
        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            savedInstanceState = intent.getExtras();
        }

        if (savedInstanceState != null)
        {
            _element  = (RB_Element) savedInstanceState.get(kELEMENT_KEY);
        }

        refreshCommentList();

        // The answer arrives through the UserManagerProtocol callbacks below, which choose between
        // the input and the register button.
        UserManager.Get(this).checkCurrentUser(this);

        _listView.requestFocus();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the automatic refresh started in onCreate.
        _timer.cancel();
    }

    @Override
    protected void onItemClicked(AdapterView<?> l, View v,
                                 int position, long id)
    {

    }


    /**
     * A newly created user gets the input at once, without a new user check.
     */
    @Override
    public void successfulyCreatedUserNamed(String name, String id)
    {
        Toast toast = Toast.makeText(this,"Utilisateur créé",Toast.LENGTH_SHORT);
        toast.show();

        displayCommentTextEdit();
    }

    @Override
    public void failedCreatingUser(String name, String error)
    {
        Toast toast = Toast.makeText(this,"Erreur : "+error,Toast.LENGTH_LONG);
        toast.show();
    }


    @Override
    protected void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Read back in onCreate when the activity is recreated.
        state.putSerializable(kELEMENT_KEY,_element);
    }

    /**
     * Returns 1 when the logged-in user's id equals the commenter id at this position, ignoring
     * case, and 0 otherwise; with no current user every row is type 0.
     */
    @Override
    public int getItemViewType(int position) {
        int type =0;

        RB_DataCommentList datas = (RB_DataCommentList) m_ListData;

        if (UserManager.getCurrentUser(this) != null)
        {
            if (UserManager.getCurrentUser(this).getIdAsString().equalsIgnoreCase(datas.getCommenterIdAtIndex(position)))
            {
                type = 1;
            }
        }

        return type;
    }

    /**
     * Two row layouts exist only while a user is logged in, matching the types getItemViewType can
     * return.
     */
    @Override
    public int getViewTypeCount() {
        if (UserManager.getCurrentUser(this) != null)
        {
        return 2;
        }
        else
        {
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CommentViewHolder holder;

        if (convertView == null)
        {
            holder = new CommentViewHolder();

            // The list recycles views per type, so a convertView handed back later already has the
            // layout matching its row type.
            if (getItemViewType(position) == 1)
            {
                convertView = _inflater.inflate(R.layout.comment_cell_current_user, null);
            }
            else
            {
                convertView = _inflater.inflate(R.layout.comment_cell, null);
            }

            holder.posterNameTF = (TextView) convertView.findViewById(R.id.comment_poster_name);
            holder.textTF = (TextView) convertView.findViewById(R.id.comment_text);
            holder.dateTF = (TextView) convertView.findViewById(R.id.comment_date);

            convertView.setTag(holder);
        }
        else
        {
            holder = (CommentViewHolder) convertView.getTag();
        }

        RB_DataCommentList datas = (RB_DataCommentList) m_ListData;

        holder.textTF.setText(datas.getCommentTextAtIndex(position));

        String formattedDate = _dateFormatter.format(datas.getCommentDateAtIndex(position));
        holder.dateTF.setText(formattedDate);

        holder.posterNameTF.setText(datas.getCommenterNameAtIndex(position));

        // Admin comments show the poster name in red; the rest take the element color from the
        // current settings.
        if (datas.isCommentFromAdminAtIndex(position))
        {
            holder.posterNameTF.setTextColor(Color.RED);
        }
        else
        {

        holder.posterNameTF.setTextColor(SettingsManager.GetInstance().getCurrentSettings().getElementsColor());
         }

        return convertView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Whatever the connection screen returned, the user is checked again so the bottom bar
        // follows the new state.
        if (requestCode == REGISTER_USER_DIALOG)
        {
            UserManager.Get(this).checkCurrentUser(this);
        }
    }

    @Override
    public void uploadHasFailedWithMessage(String message, RB_UploadRequest uploadRequest)
    {
        Toast.makeText(this, "Erreur : " + message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void uploadHasSucceeded(RB_DataUploadResult uploadResult, RB_UploadRequest request)
    {
        // Reloads so the posted comment appears, then clears the field, which through the watcher
        // disables the send button.
        refreshCommentList();
        _commentTextEdit.setText("");

        String message = uploadResult.getExtraMessage();

        // The server's extra message is shown only when it is non-empty.
        if ((message != null) && (message.length() > 0))
        {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    protected void displayLoadedData(RB_Data data, RB_DataRequest originRequest)
    {
        super.displayLoadedData(data, originRequest);

        // Selects the last row of the freshly displayed list, e.g. index 9 for ten comments.
        _listView.setSelection(m_ListData.getCount() - 1);
    }

// User manager protocol
// -----------------------------------------------------------------------------------------------------
    @Override
    public void pendingUserWasFound(User user)
    {
        // A pending user is handled like no user at all, as are a user missing a password and a
        // disconnected one: the register button is shown.
        noUserWasFound();
    }

    @Override
    public void validUserWasFound(User user)
    {
        // Only a valid user reaches the comment input.
        displayCommentTextEdit();
    }

    @Override
    public void validUserWasFoundButMissingPassword(User user)
    {
        noUserWasFound();
    }

    @Override
    public void noUserWasFound()
    {
        displayRegisterButton();
    }

    @Override
    public void userWasDisconnected(User disconnectedUser)
    {
        noUserWasFound();
    }

    /**
     * Sends the field's text with the current user's id, passing this activity as the upload
     * delegate; an empty field sends nothing.
     */
    public void sendCommentButtonPressed(View v)
    {
        Editable txt = _commentTextEdit.getText();

        if (txt != null)
        {
            String content = txt.toString();

            if (content.length() > 0)
            {
                _element.sendComment(content, UserManager.getCurrentUser(this).getIdAsString(), this);
            }
        }
    }

// Data Object Observer
// -----------------------------------------------------------------------------------------------------
    @Override
    public void dataObjectWasUpdated(DataObject object) {

    }

    @Override
    public void dataObjectDataCouldNotBeLoaded(DataObject object, int errorCode, String description) {

    }

    @Override
    public void dataObjectNetworkProgressChanged(DataObject object, float progress) {

    }

    @Override
    public void dataObjectDoesNotExist(DataObject object)
    {

    }

    @Override
    public void dataObjectStartedNetworkOperation(DataObject object)
    {

    }
// -----------------------------------------------------------------------------------------------------
}
