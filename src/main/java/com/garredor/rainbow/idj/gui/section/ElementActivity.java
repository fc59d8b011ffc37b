/*
 * Shows one loaded element: its image, title, HTML description, a row of relation buttons with a
 * sliding list under them, and optional spoken reading of the description. Data arrives through
 * displayLoadedData, which fills the views that onCreate has looked up and then builds the
 * buttons. A button click goes through showListView to open or close a relation list, animating
 * the list height and sliding an arrow. m_CurrentRelationList records which list is open. Reading
 * state lives in _textToSpeech, _textReadList and _handler, which are set up in startReadingText
 * and cleared together in stopReadingText.
 */
package com.garredor.rainbow.idj.gui.section;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garredor.rainbow.api.settings_management.AppSettings;
import com.garredor.rainbow.api.settings_management.SettingsManager;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.gui.AbstractRemoteActivity;
import com.garredor.rainbow.idj.gui.animations.CustomScaleAnimation;
import com.garredor.rainbow.idj.gui.customViews.AsynchronousImageView;
import com.garredor.rainbow.idj.gui.customViews.RB_WebView;
import com.garredor.rainbow.idj.gui.customViews.cells.CommentRelationListAdapter;
import com.garredor.rainbow.idj.gui.customViews.cells.ContactRelationListAdapter;
import com.garredor.rainbow.idj.gui.customViews.cells.ElementRelationListAdapter;
import com.garredor.rainbow.idj.gui.customViews.cells.LocationRelationListAdapter;
import com.garredor.rainbow.idj.gui.customViews.cells.OccurenceRelationListAdapter;
import com.garredor.rainbow.idj.gui.customViews.cells.UserActionRelationListAdapter;
import com.garredor.rainbow.idj.model.ElementBased.RB_Element;
import com.garredor.rainbow.idj.model.datatypes.RB_Data;
import com.garredor.rainbow.idj.model.retriever.RB_DataRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;

public class ElementActivity extends AbstractRemoteActivity {
	private static final long LIST_ANIMATION_DURATION = 500;// In millis
	private static final int ARROW_ANIM_DURATION = 500;
	public static final String TTS_ON_START = "TTS_ON_START";

	private Handler _handler;
	private LinkedList<Object> _textReadList;
	private TextToSpeech _textToSpeech;
	private RB_Element m_Element;

	/**
	 * Adapters are created lazily, one per list type, and reused; nothing in this class removes
	 * entries.
	 */
	private TreeMap<RelationListType, ElementRelationListAdapter> m_adapterCache = new TreeMap<>();

	/**
	 * RelationListTypeNone means no list is open; every display and hide decision compares against
	 * this field.
	 */
	private RelationListType m_CurrentRelationList = RelationListType.RelationListTypeNone;

	private LinearLayout ui_elementRelationButtonGroup;
	private ImageView ui_arrow;
	private ImageView ui_playPauseButton;
	private ListView ui_listView;

	private enum RelationListType {
		RelationListTypeNone, RelationListTypeDate, RelationListTypeContact, RelationListTypeLocation, RelationListTypeActions, RelationListTypeComment
	}

	private enum TableAnimation {
		TableAnimationShow, TableAnimationRestart, TableAnimationNone
	}

	private ProgressDialog ui_Loadindicator;

	private RB_WebView ui_webView;
	/**
	 * Row count of the list last passed to resizeAndAnimateView.
	 */
	private float m_numberOfDisplayedTableRow;

	/**
	 * Reveals each relation button whose condition holds and counts them, so the whole group is
	 * hidden when none applies. Only the schedule button can trigger the automatic opening of a
	 * list, and only while no list is open.
	 */
	private void createButton() {
		// automatiquement affiche les relations d'un élément donné
		boolean autoReveal = false;

		int buttonNumber = 0;

		{
			if (m_Element.hasOccurence()) {

				findViewById(R.id.element_activity_button_schedule).setVisibility(View.VISIBLE);

				if (m_CurrentRelationList == RelationListType.RelationListTypeNone) {
					autoReveal = true;
				}

				buttonNumber++;
			}
		}

		{

			if (m_Element.hasContact()) {
				findViewById(R.id.element_activity_button_contact).setVisibility(View.VISIBLE);

				buttonNumber++;
			}
		}

		{
			// The map button appears for an element's own location, or, while the element is not
			// over, for a location found among its occurrences.
			if (m_Element.hasGPSLocation()
					|| (!m_Element.isOver() && m_Element.hasGPSLocationWithinOccurences())) {

				findViewById(R.id.element_activity_button_map).setVisibility(View.VISIBLE);

				buttonNumber++;
			}
		}

		{
			if (m_Element.canBeShared()) {
				findViewById(R.id.element_activity_button_action).setVisibility(View.VISIBLE);
				buttonNumber++;
			}
		}

		{
			if (m_Element.hasCommentOption()) {

				// Comment
				findViewById(R.id.element_activity_button_comments).setVisibility(View.VISIBLE);

				buttonNumber++;
			}
		}

		if (buttonNumber == 0) {
			ui_elementRelationButtonGroup.setVisibility(View.GONE);
		} else {
			ui_elementRelationButtonGroup.setVisibility(View.VISIBLE);
		}

		// After 500 ms this re-checks that no list was opened in the meantime, then opens the
		// schedule list through the same path as a click, so the arrow moves too.
		if (autoReveal) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					if (m_CurrentRelationList == RelationListType.RelationListTypeNone) {
						showListView(findViewById(R.id.element_activity_button_schedule));
					}
				}
			}, 500);
		}

	}

	/**
	 * Reselecting the open list does nothing. From no list, the Show animation runs and the list
	 * and adapter are set at once. From another list, the Restart animation collapses the list,
	 * and its end handler resets to None and calls back here to show the new one. For example,
	 * with Date open and Contact clicked: collapse, then None, then Show Contact.
	 */
	private void displayElementsRelationsOfType(RelationListType list) {

		if (m_CurrentRelationList == list) {
			return;
		}

		TableAnimation animType = TableAnimation.TableAnimationNone;

		if (m_CurrentRelationList == RelationListType.RelationListTypeNone) {
			animType = TableAnimation.TableAnimationShow;
		} else if (m_CurrentRelationList != list) {
			animType = TableAnimation.TableAnimationRestart;
		}

		if (animType != TableAnimation.TableAnimationNone) {

			// La liste demandée doit s'afficher
			resizeAndAnimateView(animType, list);

			// On modifie le type de liste si l'animation nécessaire était un
			// affichage
			if (animType == TableAnimation.TableAnimationShow) {
				m_CurrentRelationList = list;
				// The adapter is swapped after the animation starts; the target height was already
				// computed from this same list type's adapter.
				ui_listView.setAdapter(getRelationAdapter(m_CurrentRelationList));
			}
		}

	}

	/**
	 * RelationListTypeNone builds no adapter, so null is both returned and stored for that key.
	 */
	private ElementRelationListAdapter getRelationAdapter(RelationListType type) {
		ElementRelationListAdapter adapter = m_adapterCache.get(type);

		if (adapter == null) {
			switch (type) {
			case RelationListTypeDate:
				adapter = new OccurenceRelationListAdapter(m_Element, this);
				break;
			case RelationListTypeContact:
				adapter = new ContactRelationListAdapter(m_Element, this);
				break;
			case RelationListTypeLocation:
				adapter = new LocationRelationListAdapter(m_Element, this);
				break;
			case RelationListTypeActions:
				adapter = new UserActionRelationListAdapter(m_Element, this);
				break;
			case RelationListTypeComment:
				adapter = new CommentRelationListAdapter(m_Element, this);
				break;
			case RelationListTypeNone:
			default:
				break;
			}
			m_adapterCache.put(type, adapter);
		}

		return adapter;
	}

	private void hideElementsRelationsOfType(RelationListType list) {
		if (m_CurrentRelationList == list) {
			// TableAnimationNone gives a target height of 0, so the list collapses, and no
			// follow-up runs at the end of the animation.
			resizeAndAnimateView(TableAnimation.TableAnimationNone, list);
			ui_arrow.setVisibility(View.INVISIBLE);
			m_CurrentRelationList = RelationListType.RelationListTypeNone;
		}
	}

	private boolean isReadingText() {
		// Reading counts as active from the moment the engine object exists, before it has
		// initialised or spoken anything.
		return _textToSpeech != null;
	}

	private void moveArrowToButton(View source_button) {

		ui_arrow.setVisibility(View.VISIBLE);

		ui_arrow.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// On calcule la distance à parcourir à l'aide de la position initial de
		// la flèche
		final int newArrowX = source_button.getLeft() + source_button.getWidth() / 2
				- ui_arrow.getMeasuredWidth() / 2;

		int deltaX = newArrowX - ui_arrow.getLeft();

		// The animation moves only the drawn image; the end handler then sets the left margin so
		// the arrow stays at its new place once the animation is over.
		TranslateAnimation animation = new TranslateAnimation(0, deltaX, 0, 0);

		animation.setDuration(ARROW_ANIM_DURATION);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				LinearLayout.LayoutParams arrowParam = (LinearLayout.LayoutParams) ui_arrow
						.getLayoutParams();
				arrowParam.leftMargin = newArrowX;
				ui_arrow.requestLayout();
			}

		});

		ui_arrow.startAnimation(animation);
	}

	private void resizeAndAnimateView(final TableAnimation animType, final RelationListType listType) {
		float targetedHeight = 0;

		m_numberOfDisplayedTableRow = getRelationAdapter(listType).getCount();

		switch (animType) {
		case TableAnimationShow:
			// Only Show has a non-zero target, computed as row height times row count and treated
			// as dip: 60 × 3 rows gives 180 dip before conversion to pixels. Restart and None
			// collapse the list to 0.
			targetedHeight = (int) (getRelationAdapter(listType).getRowHeight() * m_numberOfDisplayedTableRow);
			break;
		case TableAnimationRestart:
		case TableAnimationNone:
		default:
			break;
		}

		int rowWidth = ui_listView.getWidth();

		CustomScaleAnimation scaleAnimation = new CustomScaleAnimation(ui_listView, rowWidth,
				Tools.getPixelsFromDip(targetedHeight, this));

		scaleAnimation.setDuration(LIST_ANIMATION_DURATION);
		// Keeps the final size after the animation ends instead of snapping back.
		scaleAnimation.setFillAfter(true);

		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The second half of a switch between lists: after the collapse, clearing the
				// state lets displayElementsRelationsOfType treat the new list as a fresh Show.
				if (animType == TableAnimation.TableAnimationRestart) {
					m_CurrentRelationList = RelationListType.RelationListTypeNone;
					displayElementsRelationsOfType(listType);
				}
			}

		});

		ui_listView.startAnimation(scaleAnimation);
	}

	private void startLoadIndicator() {
		// The dialog is created once and reused on every later download.
		if (ui_Loadindicator == null) {
			ui_Loadindicator = new ProgressDialog(this);
			ui_Loadindicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			ui_Loadindicator.setMessage("Chargement");
		}
		ui_Loadindicator.show();
	}

	private void startReadingText() {
		// onInit runs after the engine is ready. It strips the HTML description to plain text,
		// splits it into chunks and queues each chunk with QUEUE_ADD under the id "description"
		// plus a sequence number. Each id is also recorded in _textReadList so that completed
		// chunks can be counted.
		_textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				String tts;
				try {
					tts = Html.fromHtml(m_Element.getDescription()).toString();
					int textLen = tts.length();

					// An empty description queues nothing, so no completion callback follows and
					// reading stays marked active until it is stopped by the button or by onPause.
					if (textLen > 0) {
						final String utteranceIdPrefix = "description";

						_textReadList = new LinkedList<>();

						int sequenceId = 0;

						/*
						 * On récupère la taille du texte pour le répartir dan
						 * des requêtes le TTS ne supportant que les textes de
						 * moins de 4000 caractères
						 */
						while (textLen > 0) {
							// Le paramètre 3500 donne ici une petite marge de
							// manoeuvre au cas ou si le
							// texte ne se coupe pas là ou prévu par le TTS
							String substring;
							if (textLen > 4000) {
								// Text over 4000 characters is cut at the first space at or after
								// index 3500, or at index 4000 when no space comes by then, and
								// the rest is looped again.
								int cutIndex = tts.indexOf(' ', 3500);
								// With 9000 characters and the first space from index 3500 at
								// 3512, the first chunk is 3512 long. The remaining 5488 are cut
								// again, and whatever remains at or below 4000 is spoken whole.
								// The search restarts at 3500 of the shortened text each time.
								substring = tts.substring(0, (cutIndex < 0 || cutIndex > 4000) ? 4000 : cutIndex);

								// textLen and tts shrink by the same amount so that they stay in
								// step.
								textLen -= substring.length();

								tts = tts.substring(substring.length());
							} else {
								substring = tts;

								textLen = 0;
							}

							final String utteranceId = utteranceIdPrefix + sequenceId;

							_textReadList.add(utteranceId);

							int sdkVersion = Build.VERSION.SDK_INT;
							// From API 21 the Bundle overload is used, with the utterance id both
							// in the bundle and as an argument; older versions pass the id through
							// a HashMap.
							if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
								Bundle bundle = new Bundle();
								bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
										utteranceId);
								_textToSpeech.speak(substring, TextToSpeech.QUEUE_ADD, bundle,
										utteranceId);
							} else {
								HashMap<String, String> speechParams = new HashMap<>();
								speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
										utteranceIdPrefix + sequenceId);
								_textToSpeech.speak(substring, TextToSpeech.QUEUE_ADD,
										speechParams);
							}
							sequenceId++;
						}
					} else {
						return;
					}

				} catch (Exception e) {
					// Any failure here, such as a null description, is only printed; the engine
					// stays set and reading still counts as active.
					e.printStackTrace();
				}
			}
		});

		int sdkVersion = Build.VERSION.SDK_INT;
		// The completion listener is only attached from API 15; below that, reading is never
		// stopped automatically.
		if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// Fin du texte a lire pour arrêter le TTS
			_handler = new Handler();
			_textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onStart(String utteranceId) {
				}

				@Override
				public void onDone(String utteranceId) {
					// Each finished chunk removes one id from the head, whichever id finished; the
					// last removal triggers the stop.
					_textReadList.pollFirst();

					if (_textReadList.isEmpty()) {
						scheduleReadStop();
					}
				}

				@Override
				public void onError(String utteranceId) {
					// An error on any chunk stops the whole reading.
					scheduleReadStop();
				}

				private void scheduleReadStop() {
					// The stop is posted through the handler created in startReadingText, so it
					// runs on that thread rather than inside the speech callback.
					_handler.post(new Runnable() {
						@Override
						public void run() {
							stopReadingText();
						}
					});
				}
			});
		}
		// The icon switches to stop at once, before the engine has initialised.
		updatePlayPauseButton();
	}

	private void stopLoadIndicator() {
		if (ui_Loadindicator != null)
			ui_Loadindicator.dismiss();
	}

	private void stopReadingText() {

		// All three reading fields are cleared together; when nothing is being read, only the icon
		// is refreshed.
		if (_textToSpeech != null) {
			_textToSpeech.stop();
			int sdkVersion = Build.VERSION.SDK_INT;
			if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				_textToSpeech.setOnUtteranceProgressListener(null);
			}
			_textToSpeech.shutdown();
			_textReadList = null;
			_textToSpeech = null;
			_handler = null;
		}

		updatePlayPauseButton();
	}

	private void updatePlayPauseButton() {
		if (isReadingText()) {
			ui_playPauseButton.setImageResource(R.drawable.tts_stop);
		} else {
			ui_playPauseButton.setImageResource(R.drawable.tts_play);
		}
	}

	@Override
	public void appSettingsUpdated(SettingsManager sharedInstance, AppSettings newAppSettings) {
		super.appSettingsUpdated(sharedInstance, newAppSettings);

		int color = newAppSettings.getElementsColor();
		// The element color from the settings tints both the button row and the play button.
		ui_elementRelationButtonGroup.setBackgroundColor(color);
		ui_playPauseButton.setColorFilter(color);
	}

	@Override
	protected void displayLoadedData(RB_Data data, RB_DataRequest request) {

		if (data instanceof RB_Element) {
			// Other data types leave m_Element unchanged, so the previous element is displayed
			// again.
			m_Element = (RB_Element) data;
		}

		if (m_Element != null) {
			AsynchronousImageView imageView = (AsynchronousImageView) findViewById(R.id.element_activity_main_img);
			imageView.loadImageFromURLString(m_Element.getImageURLOrDefaultIfNotFound());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			((TextView) findViewById(R.id.element_activity_title)).setText(m_Element.getTitle());

			final Intent intent = getIntent();
			// Read from the launching intent, so reading starts again each time data is displayed
			// while this extra is true.
			final boolean startReading = intent.getBooleanExtra(TTS_ON_START, false);
			if (startReading) {
				// On démare la lecture des la description au lancement de
				// l'activité
				startReadingText();
			}

			// createButton reads m_Element, which is set above.
			createButton();

			ui_webView.loadHTML(m_Element.getDescription());

			if (m_Element.hasVoiceReaderOption()) {
				ui_playPauseButton.setVisibility(View.VISIBLE);
			} else {
				ui_playPauseButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void downloadHasFailedWithMessage(String message, RB_DataRequest request) {
		super.downloadHasFailedWithMessage(message, request);

		// The load indicator is dismissed on failure, on success and when the data matches the
		// cache.
		stopLoadIndicator();
	}

	@Override
	public void downloadHasStartedForRequest(RB_DataRequest request) {
		super.downloadHasStartedForRequest(request);

		startLoadIndicator();
	}

	@Override
	public void downloadHasSucceeded(RB_Data data, RB_DataRequest request) {
		super.downloadHasSucceeded(data, request);

		stopLoadIndicator();
	}

	@Override
	public void downloadedDataIsTheSameAsCachedOne(RB_Data data, RB_DataRequest request) {
		super.downloadedDataIsTheSameAsCachedOne(data, request);

		stopLoadIndicator();
	}

	@Override
	protected int getXMLmainLayoutID() {
		return R.id.element_activity_layout;
	}

	@Override
	protected int getXMLresourceID() {
		return R.layout.element_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every other method uses these views, so they must be looked up before data is displayed
		// or buttons are clicked.
		ui_elementRelationButtonGroup = (LinearLayout) findViewById(R.id.element_activity_frame_button);
		ui_arrow = (ImageView) findViewById(R.id.element_activity_relation_type_selector);
		ui_webView = (RB_WebView)findViewById(R.id.element_activity_webview);
		ui_listView = (ListView) findViewById(R.id.element_activity_relation_list);
		ui_playPauseButton = (ImageView) findViewById(R.id.play_pause_button);
	}

	@Override
	public void onPause() {
		super.onPause();
		Tools.pauseWebView(ui_webView);

		// Leaving the screen shuts the engine down; reading has to be restarted by the button.
		if (isReadingText()) {
			stopReadingText();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tools.resumeWebView(ui_webView);
	}

	/* Gestion des clique des boutons */
	public void showListView(View clickSender) {
		// Maps the clicked button's id to a list type; any other id leaves None and nothing
		// happens. Clicking the open list's button closes it; any other button opens its list and
		// moves the arrow under it.
		RelationListType listType = RelationListType.RelationListTypeNone;

		switch (clickSender.getId()) {
		case R.id.element_activity_button_schedule:
			listType = RelationListType.RelationListTypeDate;
			break;
		case R.id.element_activity_button_contact:
			listType = RelationListType.RelationListTypeContact;
			break;
		case R.id.element_activity_button_map:
			listType = RelationListType.RelationListTypeLocation;
			break;
		case R.id.element_activity_button_action:
			listType = RelationListType.RelationListTypeActions;
			break;
		case R.id.element_activity_button_comments:
			listType = RelationListType.RelationListTypeComment;
			break;
		default:
			break;
		}

		if (listType != RelationListType.RelationListTypeNone) {
			if (m_CurrentRelationList == listType) {
				hideElementsRelationsOfType(listType);
			} else {
				displayElementsRelationsOfType(listType);
				moveArrowToButton(clickSender);
			}
		}
	}

	public void textToSpeechButtonPressed(View sender) {
		// Toggles reading using the same engine-exists test that drives the icon.
		if (isReadingText()) {
			stopReadingText();
		} else {
			startReadingText();
		}
	}
}
