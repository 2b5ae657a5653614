/*
 * Plays spoken messages one at a time through the Android TextToSpeech engine and runs each
 * message's callback on the main thread once it finishes or is skipped. init stores the
 * application context, and start drains any old queue and creates the engine if the speech-mode
 * preference is tts. onInit then checks the default locale and begins playback. enqueue adds an
 * utterance and playNext speaks it unless one is current; onUtteranceCompleted posts the callback
 * and moves on to the next. The queue and current message are guarded by lock, and shutdown or a
 * missing engine completes every queued callback, so callers are never left waiting.
 */
package app.speech;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import app.R;
import app.core.TaxiApp;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Single manager for text to speech.
 */
public class TtsManager implements TextToSpeech.OnUtteranceCompletedListener,
		TextToSpeech.OnInitListener {

	/**
	 * Messages are queued as utterances.
	 */
	class Utterance {
		/**
		 * A random UUID, given to the engine as the utterance id and used by notifyCallback to
		 * compare against the current message.
		 */
		String id;
		String text;
		/**
		 * Passed to setSpeechRate, where 1.0 is normal speed.
		 */
		double rate;
		Locale locale;
		Runnable callback;
	};

	/**
	 * Created on the first call to getInstance.
	 */
	static TtsManager instance = null;
	/**
	 * A static monitor guarding queue, current and context between callers and the engine's
	 * callbacks.
	 */
	static private Object lock = new Object();
	ArrayList<Utterance> queue = new ArrayList<Utterance>();
	Utterance current = null;
	/**
	 * Set by the disable button in the install dialog and never cleared here, so isAvailable stays
	 * false for the rest of the process.
	 */
	static boolean userDeclined = false;

	private TextToSpeech tts;
	private Context context = null;
	private boolean promptOnMissing = true;
	/**
	 * True only after onInit has accepted the default locale; shutdown clears it.
	 */
	private boolean ready = false;

	/**
	 * Add runnable callback on UI thread.
	 *
	 * @param current
	 */
	private void notifyCallback(Utterance current) {
		if (current != null) {

			// only first speak message matching this id will be notified; with none current, as
			// when the queue is drained, every message is
			if (this.current == null || TextUtils.equals(current.id, this.current.id)) {

				// Callbacks are posted only while a context is set; the main looper runs them on
				// the UI thread, whichever thread completed the message.
				if (current.callback != null && context != null) {
					new Handler(Looper.getMainLooper())
							.post(current.callback);
				}
			}
		}
	}

	/**
	 * Mark all queued messages as completed.
	 */
	private void drainQueue() {
		// With no context there is nothing to drain.
		if (!isAvailable())
			return;

		// say no to interrupted messages
		releaseTts();

		// The current message and then each queued one are completed in order under the lock, so
		// no new message can start meanwhile.
		synchronized (lock) {
			// complete current if any
			if (current != null) {
				notifyCallback(current);
			}

			// current must be null before the loop, because notifyCallback posts a queued
			// message's callback only when it matches current or current is null.
			current = null;

			// clear queue
			while (!queue.isEmpty()) {
				notifyCallback(queue.remove(0));
			}
		}
	}

	/**
	 * Setup utterance and fire request to TTS platform.
	 *
	 * @param uid
	 * @param text
	 * @param locale
	 * @param rate
	 */
	private void speakNow(String uid, String text, Locale locale,
			double rate) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, uid);

		// if not supported return completed immediately
		if (tts != null && isLanguageSupported(locale)) {
			tts.setSpeechRate((float) rate);
			tts.setLanguage(locale);
			// QUEUE_FLUSH drops anything the engine still holds; speaking one message at a time is
			// enforced by current, not by the engine.
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
		} else {
			// set callback immediately
			onUtteranceCompleted(uid);
		}
	}

	/**
	 * Instance access.
	 *
	 * @return instance
	 */
	public static TtsManager getInstance() {
		if (instance == null) {
		    instance = new TtsManager();
		}
		
		return instance;
	}

	/**
	 * Simple single instance.
	 */
	private TtsManager() {

	}

	/**
	 * Default speech locale.
	 */
	public static Locale defaultLocale = Locale.UK;

	/**
	 * Dialog to show for missing TTS or language data.
	 */
	private void showInstallDialog() {

		// Once the user has chosen disable, the dialog is never shown again.
		if (userDeclined)
			return;

		// A dialog needs an activity's window; the stored context is the application's.
		final Context context = TaxiApp.currentActivity();
		// The positive button opens the engine's install-data screen and shuts this manager down,
		// so init must run again afterwards; the negative button disables speech.
		new AlertDialog.Builder(context)
				.setMessage(context.getString(R.string.tts_missing_message))
				.setTitle(context.getString(R.string.tts_missing_title))
				.setPositiveButton(context.getString(R.string.tts_open_store),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								// open dialog UI to install API data
								try {
									Intent installIntent = new Intent();
									installIntent
											.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
									context.startActivity(installIntent);
									// Completes all queued messages and drops the context, so
									// nothing waits on the install.
									shutdown();
								} catch (Exception e) {
									// No activity handles the install intent, so an error dialog
									// is shown instead.
									AppUtils.showMessageDialog(
											context,
											context.getString(R.string.tts_install_error_title),
											context.getString(R.string.tts_no_handler));
								}
							}
						})
				.setNegativeButton(context.getString(R.string.tts_disable),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								// Kept only in memory; from now on isAvailable returns false and
								// enqueue rejects every message.
								userDeclined = true;
							}
						}).create().show();
	}

	/**
	 * Play next queued utterance or return if already processing one.
	 */
	private void playNext() {
		// Reached from enqueue, onInit and completion; the lock together with current keeps only
		// one utterance in flight.
		synchronized (lock) {
			// process only one thing at a time
			if (current != null)
				return;

			if (queue.size() == 0)
				return;

			current = queue.remove(0);
			speakNow(current.id, current.text, current.locale, current.rate);
		}
	}

	/**
	 * Create TTS if required. You should call this if appropriate, e.g.
	 * settings enabled.
	 *
	 * @param context
	 */
	public void init(Context context) {

		// A second init keeps the existing engine and queue.
		if (isAvailable())
			return;

		synchronized (lock) {
			// The application context is stored because it outlives any activity passed in.
			this.context = context.getApplicationContext();
		}

		start();
	}

	/**
	 * Check if TTS ready to use. Call before initialisation.
	 *
	 * @return initialised
	 */
	public boolean isAvailable() {

		if (userDeclined)
			return false;

		synchronized (lock) {
			// could assume true and use handler to service queue
			return context != null;
		}

	}

	/**
	 * Resets queue and requests speak callback for played message.
	 */
	public void start() {
		// may get called before context initialised
		if (!isAvailable())
			return;

		// say yes to missing spoken message
		drainQueue();

		// The preference is read on every start; its default value of tts enables the engine when
		// the setting was never saved.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		/*
		 * Create TTS when enabled by user preference
		 */
		boolean isTtsEnabled = sharedPreferences.getString(
				context.getString(R.string.pref_key_speech_mode), "tts").equals("tts");
		// With speech off, no engine exists, so messages still queue and speakNow completes each
		// at once, because tts is null.
		if (isTtsEnabled) {
			createTts();
		}
	}

	/**
	 * Destroy TTS instance and clear queue.
	 */
	public void shutdown() {
		// The context is cleared last, because drainQueue and notifyCallback need it to post the
		// remaining callbacks.
		ready = false;

		drainQueue();

		synchronized (lock) {
			context = null;
		}
	}

	/**
	 * Shutdown TTS engine.
	 */
	void releaseTts() {
		if (tts != null) {
			// Stops any current speech before releasing the engine.
			tts.stop();
			tts.shutdown();
			tts = null;
		}
	}

	/**
	 * Default speech at full speed.
	 */
	public boolean speak(String text, Runnable callback) {
		return enqueue(text, defaultLocale, 1.0, callback);
	}

	/**
	 * Add utterance to queue for playback.
	 *
	 * @param text
	 * @param callback
	 *            notified of successful completion / skip
	 */
	public boolean enqueue(String text, Locale locale, double speed,
			Runnable callback) {
		// Returns false and queues nothing when there is no context or the user declined; the
		// callback then never runs.
		if (!isAvailable())
			return false;

		Utterance utterance = new Utterance();
		utterance.text = text;
		utterance.rate = speed;
		utterance.locale = locale;
		utterance.callback = callback;
		// A fresh UUID per message keeps ids distinct even for identical text.
		utterance.id = UUID.randomUUID().toString();

		synchronized (lock) {
			queue.add(utterance);
		}

		// Speaks at once if nothing is current; otherwise the message waits for
		// onUtteranceCompleted.
		playNext();

		return true;
	}

	/**
	 * Checks the engine and default language once TTS is initialised.
	 */
	@Override
	public void onInit(int status) {

		try {
			// verify TTS initialised and language data ready
			if (status == TextToSpeech.SUCCESS) {
				// Init can finish after shutdown has cleared the context; in that case the result
				// is ignored.
				if (!isAvailable())
					return;

				int langAvailable = tts.isLanguageAvailable(defaultLocale);

				// Missing data or an unsupported locale leads to the install dialog or to
				// shutdown; any other code is then checked against the three available levels.
				if (langAvailable != TextToSpeech.LANG_MISSING_DATA
						&& langAvailable != TextToSpeech.LANG_NOT_SUPPORTED) {

					if (langAvailable == TextToSpeech.LANG_AVAILABLE
							|| langAvailable == TextToSpeech.LANG_COUNTRY_AVAILABLE
							|| langAvailable == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {

						tts.setLanguage(defaultLocale);
						// listen for completion
						tts.setOnUtteranceCompletedListener(this);

						// Starts any queued message that is not already current.
						playNext();

						ready = true;
					} else {
						shutdown();
					}

				} else {
					// inform on data missing, could sound cluttering.
					if (promptOnMissing) {
						showInstallDialog();
					} else {
						shutdown();
					}
				}
			} else {
				// A failed engine init completes all queued messages and clears the context.
				shutdown();
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * Play next utterance.
	 */
	@Override
	public void onUtteranceCompleted(String uttId) {

		// A completion arriving after shutdown is ignored.
		if (!isAvailable())
			return;

		synchronized (lock) {
			// Completion always applies to current; uttId is not compared against it.
			notifyCallback(current);
			current = null;
		}

		playNext();
	}

	/**
	 * Language requires TTS object and may cause dialog thread to start.
	 *
	 * @param locale
	 * @return
	 */
	public boolean isLanguageSupported(Locale locale) {
		try {
			// A null engine throws here, and the catch returns false.
			int langAvailable = tts.isLanguageAvailable(locale);
			if (langAvailable != TextToSpeech.LANG_MISSING_DATA
					&& langAvailable != TextToSpeech.LANG_NOT_SUPPORTED) {
				return true;
			} else {
				// prompt on start of language change
				if (!userDeclined && promptOnMissing) {
					showInstallDialog();
				}

				return false;
			}
		} catch (Exception e) {
			AppUtils.logException(e);
			return false;
		}
	}

	/**
	 * Creates the TTS engine with this as init listener.
	 */
	void createTts() {
		// The engine reports its result later through onInit; until then ready stays false.
		tts = new TextToSpeech(context, this);
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Prevent dialog appearing on important app warnings.
	 * @param promptOnMissing
	 */
	public void setPromptOnMissing(boolean promptOnMissing) {
		// With false, missing language data shuts speech down instead of prompting.
		this.promptOnMissing = promptOnMissing;
	}
}
