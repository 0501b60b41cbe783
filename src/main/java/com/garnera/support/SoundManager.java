/*
 * Loads the game's short sound effects into a SoundPool, plays them on request, runs looping
 * background music, and caches app settings read from the shared APP_PROPERTY preferences at
 * construction. Setters write one value to both the field and preferences, committing
 * synchronously, so the cached field and the stored value stay in step. playSound relies on the
 * parallel ID lists that initSounds fills in the constructor. Background music starts at
 * construction only if the stored flag is set. The language getters reread preferences on each
 * call instead of trusting their cached fields.
 */
package com.garnera.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;
import app.core.AppConfig;
import app.core.AppConfig.Orientation;
import app.core.AppConfig.PrefKey;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint({ "NewApi", "InlinedApi" })
public class SoundManager {
	private WordSearchBaseActivity context = null;
	private SharedPreferences prefs = null;

	// Holds every loaded effect; playSound passes it the IDs its load calls returned.
	SoundPool soundPool;
	// Set to true at once on API 21 and up; on older versions it is set only when the pool reports
	// a finished load, and playSound checks it before playing.
	Boolean soundLoaded;

	// settings
	private boolean gameSound = true, backgroundSound = false,
			monochrome = false, appDbStarted = false, boardTooltip = false,
			hintTooltip = true, appGcm = false, appDbPrev = false, facebookFriendlistPermission = true,
			loadData = false;
	private boolean notification = true, gridLines = false, spareOption = false, hideTheme = false,disableTimer = false, blackBoard=false;
	private String soundKey = null, displayMode = Orientation.AUTO.name();
	private long themeReloadTime = 0, adExpireTime = 0,
			reviewReminderTime = 0, noThanksTime1 = 0, noThanksTime2 = 0;
	// Public, and capped by incrementGameCount.
	public long gameCount=0;
	// Both start as the device's language; the constructor replaces oldLanguage from preferences
	// and getLanguage2 replaces language on each call.
	private String language = Locale.getDefault().getLanguage(),oldLanguage=Locale.getDefault().getLanguage();

	// Parallel lists: soundIds.get(i) is the pool ID for the resource soundResIds.get(i), so
	// entries must be added to both in the same order.
	ArrayList<Integer> soundIds = new ArrayList<Integer>();
	ArrayList<Integer> soundResIds = new ArrayList<Integer>();


	public MediaPlayer backgroundPlayer = null;
	public MediaPlayer secondPlayer = null;

	@SuppressWarnings("deprecation")
	public SoundManager(WordSearchBaseActivity a) {
		context = a;
		// This is the same preferences file LocaleHelper uses, so the language keys are shared.
		prefs = context.getSharedPreferences(PrefKey.APP_PROPERTY.name(),
				Context.MODE_PRIVATE);

		// SoundPool loading runs in the background, so an effect may not be playable the instant
		// the constructor returns.
		initSounds();

		// Each field's initializer serves as the default when its key is absent.
		gameSound = prefs.getBoolean(PrefKey.GAME_SOUND.name(), gameSound);
		backgroundSound = prefs.getBoolean(PrefKey.BACKGROUND_SOUND.name(),
				backgroundSound);

		monochrome = prefs.getBoolean(PrefKey.MONOCHROME.name(), monochrome);
		notification = prefs.getBoolean(PrefKey.NOTIFICATION.name(),
				notification);
		gridLines = prefs.getBoolean(PrefKey.GRID_LINES.name(), gridLines);
		displayMode = prefs
				.getString(PrefKey.DISPLAYMODE.name(), displayMode);
		themeReloadTime = prefs.getLong(PrefKey.THEME_RELOAD_TIME.name(),
				themeReloadTime);
		appDbStarted = prefs.getBoolean(PrefKey.APP_DB_STARTED.name(),
				appDbStarted);
		appDbPrev = prefs.getBoolean(PrefKey.APP_DB_PREV.name(), appDbPrev);
		boardTooltip = prefs.getBoolean(PrefKey.BOARD_TOOLTIP.name(),
				boardTooltip);
		hintTooltip = prefs.getBoolean(PrefKey.HINT_TOOLTIP.name(),
				hintTooltip);
		appGcm = prefs.getBoolean(PrefKey.APP_GCM.name(), appGcm);
		adExpireTime = prefs.getLong(PrefKey.AD_EXPIRE_TIME.name(),
				adExpireTime);
		blackBoard = prefs.getBoolean(PrefKey.BLACK_BOARD.name(), blackBoard);
		reviewReminderTime = prefs.getLong(
				PrefKey.WORDSEARCH_REVIW_REMINDER.name(), reviewReminderTime);
		facebookFriendlistPermission = prefs.getBoolean(
				PrefKey.FACEBOOK_FRIENDLIST_PREMISSION.name(),
				facebookFriendlistPermission);
		// Reads the current LOCALE_LANGUAGE key, while getOldLanguage later reads
		// LOCALE_LANGUAGE_OLD into the same field.
		oldLanguage = prefs.getString(PrefKey.LOCALE_LANGUAGE.name(), oldLanguage);
		noThanksTime1 = prefs.getLong(PrefKey.NO_THANKS1.name(),
				noThanksTime1);
		noThanksTime2 = prefs.getLong(PrefKey.NO_THANKS2.name(),
				noThanksTime2);
		gameCount = prefs.getLong(PrefKey.GAME_COUNT.name(),gameCount);

		loadData = prefs.getBoolean(PrefKey.LOAD_DATA.name(),loadData);
		hideTheme = prefs.getBoolean(PrefKey.HIDETHEME.name(),hideTheme);
		disableTimer = prefs.getBoolean(PrefKey.DISABLE_TIMER.name(),disableTimer);
		// Starts looping music straight away when the stored background-sound flag is on.
		if (backgroundSound)
			playBackgroundMusic();
	};

	@SuppressWarnings({ "deprecation", "unused" })
	private void initSounds() {
		if (Build.VERSION.SDK_INT >= 21) {
			AudioAttributes audioAttrib = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			// Up to 25 effects can sound at once on API 21 and up, 10 on older versions.
			soundPool = new SoundPool.Builder().setMaxStreams(25)
					.setAudioAttributes(audioAttrib).build();
			soundLoaded = true;
		} else {
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			soundPool
					.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool,
												   int sampleId, int status) {
							soundLoaded = true;
						}
					});
		}
		// add new sound
		soundResIds.add(AppConfig.incorrectWordSound);
		soundResIds.add(AppConfig.clickSound);
		soundResIds.add(AppConfig.openSound);
		soundResIds.add(AppConfig.closeSound);
		soundResIds.add(AppConfig.errorSound);
		soundResIds.add(AppConfig.gameOverSound);
		soundResIds.add(AppConfig.hintSound);

		soundIds.add(soundPool.load(context, AppConfig.incorrectWordSound, 1));
		soundIds.add(soundPool.load(context, AppConfig.clickSound, 1));
		soundIds.add(soundPool.load(context, AppConfig.openSound, 1));
		soundIds.add(soundPool.load(context, AppConfig.closeSound, 1));
		soundIds.add(soundPool.load(context, AppConfig.errorSound, 1));
		soundIds.add(soundPool.load(context, AppConfig.gameOverSound, 1));
		soundIds.add(soundPool.load(context, AppConfig.hintSound, 1));

		// Tone sounds follow from index 7, with pool ID and resource ID appended together on each
		// pass so the lists stay aligned.
		for (int i = 0; i < AppConfig.toneSounds.length; i++) {
			soundIds.add((soundPool.load(context, AppConfig.toneSounds[i], 1)));
			soundResIds.add(AppConfig.toneSounds[i]);
		}
	};

	public long getAdExpireTime() {
		return adExpireTime;
	}

	public boolean isAppDbStarted() {
		return appDbStarted;
	}

	public boolean isBackgroundSound() {
		return backgroundSound;
	}

	public boolean isBlackBoard() {
		return blackBoard;
	}
	public boolean isDisableTimer() {
		return disableTimer;
	}


	public String getDisplayMode() {
		return displayMode;
	}

	public long getGameCount() {
		return gameCount;
	}

	public boolean isGameSound() {
		return gameSound;
	}

	public boolean isGridLines() {
		return gridLines;
	}

	public boolean isHideTheme() {
		return hideTheme;
	}

	public String getLanguage2() {
		// Refreshes the field from the saved LOCALE_LANGUAGE value, using the last value as
		// fallback; a code outside the list below, such as "ja", yields "en" while the field
		// itself keeps "ja".
		this.language= LocaleHelper.getSavedLanguage(context, this.language);
		if (this.language.equalsIgnoreCase("en")
				|| this.language.equalsIgnoreCase("bn")
				|| this.language.equalsIgnoreCase("fr")
				|| this.language.equalsIgnoreCase("de")
				|| this.language.equalsIgnoreCase("da")
				|| this.language.equalsIgnoreCase("fi")
				|| this.language.equalsIgnoreCase("it")
				|| this.language.equalsIgnoreCase("nb")
				|| this.language.equalsIgnoreCase("sv")
				|| this.language.equalsIgnoreCase("ga")
				|| this.language.equalsIgnoreCase("in")
				|| this.language.equalsIgnoreCase("es")
				|| this.language.equalsIgnoreCase("hi")
				|| this.language.equalsIgnoreCase("pt")
				|| this.language.equalsIgnoreCase("ur")) {
			return this.language;
		} else {
			return "en";
		}

	}

	// The server's folder for the current language, as in .../engine/<folder>/index.php. Only
	// Italian and French have their own; every other language uses the English one.
	public String getEnginePath() {
		String lang = getLanguage2();
		if (lang.equalsIgnoreCase("it") || lang.equalsIgnoreCase("fr"))
			return lang.toLowerCase(Locale.ROOT);
		return "en";
	}

	// Rereads LOCALE_LANGUAGE_OLD on each call, keeping the cached value when that key is absent.
	public String getOldLanguage() {
		oldLanguage = prefs.getString(
				PrefKey.LOCALE_LANGUAGE_OLD.name(),oldLanguage);
		return  this.oldLanguage;
	}

	public boolean isMonochrome() {
		return monochrome;
	}

	public boolean isNotification() {
		return notification;
	}

	public void playSound(int soundResId) {
		try {
			// Stays 0 when the resource ID is not among the loaded sounds.
			int soundId = 0;
			if (gameSound) {
				// The scan does not stop at a match, so if a resource ID appeared twice the later
				// index would win.
				for (int i = 0; i < soundResIds.size(); i++) {
					if (soundResId == soundResIds.get(i))
						soundId = soundIds.get(i);
				}
				AudioManager audioManager = (AudioManager) context
						.getSystemService(Context.AUDIO_SERVICE);
				// Scales playback to the current music-stream level: level 6 of a maximum 15 gives
				// 0.4 for both channels.
				float volume = (float) audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC)
						/ audioManager
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

				if (soundLoaded) {
					// Priority 1, no loop, normal rate.
					soundPool.play(soundId, volume, volume, 1, 0, 1f);

					Log.e("actual_id", "->" + soundId);

					Log.e("Test", "Played sound");

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Stops, resets and releases each player, then nulls the field so later calls skip it; any
	// exception is swallowed.
	public void releasePlayers() {
		try {
			if (backgroundPlayer != null) {
				backgroundPlayer.stop();
				backgroundPlayer.reset();
				backgroundPlayer.release();
				backgroundPlayer = null;
			}
			if (secondPlayer != null) {
				secondPlayer.stop();
				secondPlayer.reset();
				secondPlayer.release();
				secondPlayer = null;
			}

		} catch (Exception e) {
		}
	}

	// Updates the field matching key and stores it; an unrecognised key changes nothing but still
	// commits an empty edit. commit() writes synchronously, unlike the apply() in LocaleHelper.
	public void setSetting(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (key.equals(PrefKey.GAME_SOUND.name())) {
			gameSound = value;
			editor.putBoolean(PrefKey.GAME_SOUND.name(), gameSound);
		} else if (key.equals(PrefKey.BACKGROUND_SOUND.name())) {
			backgroundSound = value;
			editor.putBoolean(PrefKey.BACKGROUND_SOUND.name(), backgroundSound);
		} else if (key.equals(PrefKey.MONOCHROME.name())) {
			monochrome = value;
			editor.putBoolean(PrefKey.MONOCHROME.name(), monochrome);
		} else if (key.equals(PrefKey.NOTIFICATION.name())) {
			notification = value;
			editor.putBoolean(PrefKey.NOTIFICATION.name(), notification);
		} else if (key.equals(PrefKey.GRID_LINES.name())) {
			gridLines = value;
			editor.putBoolean(PrefKey.GRID_LINES.name(), gridLines);
		} else if (key.equals(PrefKey.HIDETHEME.name())) {
			hideTheme = value;
			editor.putBoolean(PrefKey.HIDETHEME.name(), hideTheme);
		}
		else if (key.equals(PrefKey.DISABLE_TIMER.name())) {
			disableTimer = value;
			editor.putBoolean(PrefKey.DISABLE_TIMER.name(), disableTimer);
		}
		else if (key.equals(PrefKey.BLACK_BOARD.name())) {
			blackBoard = value;
			editor.putBoolean(PrefKey.BLACK_BOARD.name(), blackBoard);
		}
		editor.commit();
	}

	public void setDisplayMode(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		// Other keys are ignored and leave displayMode unchanged.
		if (key.equals(PrefKey.DISPLAYMODE.name())) {
			editor.putString(PrefKey.DISPLAYMODE.name(), value);
			displayMode = value;
		}
		editor.commit();
	}

	public void incrementGameCount(){
		// Increments only while the count is 25 or less, so it tops out at 26: from 25 it becomes
		// 26, and further calls leave 26. The value is stored on every call, even when unchanged.
		if(gameCount <= 25){
			gameCount = gameCount + 1;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PrefKey.GAME_COUNT.name(), gameCount);
		editor.commit();
	}

	public void setLoadData(Boolean value){
		loadData= value;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PrefKey.LOAD_DATA.name(), loadData);
		editor.commit();
	}

	// Writes LOCALE_LANGUAGE_OLD, the key getOldLanguage reads, not the LOCALE_LANGUAGE key the
	// constructor reads.
	public  void setOldLanguage(String value){
		oldLanguage=value;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PrefKey.LOCALE_LANGUAGE_OLD.name(), oldLanguage);
		editor.commit();
	}

	public void setAppDbStarted(boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		appDbStarted = value;
		editor.putBoolean(PrefKey.APP_DB_STARTED.name(), appDbStarted);
		editor.commit();
	}

	public void playBackgroundMusic() {
		try {

			// MediaPlayer.create returns null when the resource cannot be prepared, in which case
			// nothing plays.
			backgroundPlayer = MediaPlayer.create(context,
					R.raw.background);
			if (backgroundPlayer != null) {
				backgroundPlayer.setLooping(true);

				// Music loops at half volume on both channels.
				backgroundPlayer.setVolume(0.5f, 0.5f);
				backgroundPlayer.start();
			}
		} catch (Exception e) {
		}
	}

	// Releases only the background player; secondPlayer is handled by releasePlayers.
	public void stopBackgroundMusic() {
		try {
			if (backgroundPlayer != null) {
				backgroundPlayer.stop();
				backgroundPlayer.reset();
				backgroundPlayer.release();
				backgroundPlayer = null;
			}
		} catch (Exception e) {
		}
	}
}
