/*
 * An overlay that lets the user control a video on a watch through a supplied Player. init()
 * inflates the layout, hides the control and volume panels, and wires each button and seek bar to
 * the player. setPlayer should be called before the user can reach the volume or seek bars,
 * because their listeners use the player directly. Tapping the view shows the control panel, hides
 * it after 2 seconds, and starts a 500 ms loop that refreshes buttons and times through
 * updateState until the panel is hidden.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.VibrationAndSound;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Kontroler plauera wideo
 */
@UserClass
public class VideoControllerView extends WearLinearLayout {
	
	/**
	 * Playback operations the controller drives; times are treated as milliseconds by
	 * toTimeString, and volume uses the same scale as the volume SeekBar's progress.
	 */
	public static interface Player {
		int getVolume();
		boolean isPlaying();
		boolean isPaused();
		boolean isFinished();
		
		void setVolume(int vol);
		
		void pause();
		void resume();
		void replay();
		
		long getCurrentTime();
		long getDuration();
		void seek(long whereTime);
		boolean canSeek();
	}
	
	@FieldMetadata(field = -1918714881537817223L)
	private Player player;
	
	public VideoControllerView(Context context) {
		super(context);
		init();
	}
	
	public VideoControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public VideoControllerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Stores the player and shows exactly one of the settings button or its dummy placeholder, so
	 * the layout keeps its spacing either way.
	 */
	public void setPlayer(Player player, boolean allowVolumeSettings) {
		this.player = player;
		
		findViewById(R.id.videoControllerVolumeSettingsButton).setVisibility(allowVolumeSettings ? View.VISIBLE : View.GONE);
		findViewById(R.id.videoControllerVolumeSettingsDummyButton).setVisibility(allowVolumeSettings ? View.GONE : View.VISIBLE);
	}
	
	@MethodMetadata(method = -2172056687965796661L)
	private void init() {
		View controllerView = LayoutInflater.from(getContext()).inflate(R.layout.video_controller, null);
		addView(controllerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		controllsView = controllerView.findViewById(R.id.videoControllerPanel);
		// Looked up after addView, once the inflated tree is attached to this view.
		volumeView = findViewById(R.id.videoControllerVolumePanel);
		
		controllsView.setVisibility(View.GONE);
		
		// Shared by the tap, pause and seek handlers so that each can cancel the pending
		// auto-hide.
		final Runnable hideControllerRunnable = new Runnable() {
			@Override
			public void run() {
				controllsView.setVisibility(View.GONE);
			}
		};
		
		// Reschedules itself every 500 ms only while the panel is visible, so hiding the panel by
		// any route ends the loop.
		updateStateRunnable = new Runnable() {
			@Override
			public void run() {
				if (controllsView.getVisibility() == View.VISIBLE) {
					updateState();
					postDelayed(updateStateRunnable, 500);
				}
			}
		};
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controllsView.getVisibility() == View.VISIBLE) {
					controllsView.setVisibility(View.GONE);
				} else {
					updateState();
					controllsView.setVisibility(View.VISIBLE);
					// Drops any earlier pending hide so the 2 seconds count from this tap.
					removeCallbacks(hideControllerRunnable);
					postDelayed(hideControllerRunnable, 2000);
					
					postDelayed(updateStateRunnable, 500);
				}
			}
		});
		
		volumeView.setVisibility(View.GONE);
		
		final SeekBar volumeBar = (SeekBar)findViewById(R.id.videoControllerVolumeBar);
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags reach the player, so setProgress from the volume button does not
				// echo a volume change back.
				if (fromUser) {
					player.setVolume(progress);
				}
			}
		});
		
		volumeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				volumeView.setVisibility(View.GONE);
			}
		});
		
		findViewById(R.id.videoControllerVolumeButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				VibrationAndSound.playTouchFeedback(getContext());
				controllsView.setVisibility(View.GONE);
				volumeView.setVisibility(View.VISIBLE);
				// Seeds the bar with the player's current volume each time the panel opens.
				volumeBar.setProgress(player.getVolume());
			}
		});
		
		findViewById(R.id.videoControllerVolumeSettingsButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				VibrationAndSound.playTouchFeedback(getContext());
				// Opens the system Bluetooth settings; the new-task flag is needed when the
				// context is not an Activity.
				Intent bluetoothSettingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				bluetoothSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(bluetoothSettingsIntent);
			}
		});
		
		findViewById(R.id.videoControllerPlayButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				VibrationAndSound.playTouchFeedback(getContext());
				controllsView.setVisibility(View.GONE);
				
				if (player != null) {
					player.resume();
				}
			}
		});
		
		findViewById(R.id.videoControllerPauseButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				VibrationAndSound.playTouchFeedback(getContext());
				// Cancels the auto-hide so the panel stays up showing the play button after
				// pausing.
				removeCallbacks(hideControllerRunnable);
				
				findViewById(R.id.videoControllerPlayButton).setVisibility(View.VISIBLE);
				findViewById(R.id.videoControllerPauseButton).setVisibility(View.GONE);
				
				if (player != null) {
					player.pause();
				}
			}
		});
		
		findViewById(R.id.videoControllerRestartButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				VibrationAndSound.playTouchFeedback(getContext());
				controllsView.setVisibility(View.GONE);
				
				if (player != null) {
					player.replay();
				}
			}
		});
		
		final SeekBar sb = (SeekBar)findViewById(R.id.videoControllerSeekBar);
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
					// Seeking always resumes playback, even if the player was paused before the
					// drag.
					controllsView.setVisibility(View.GONE);
					// Converts percent to a time, e.g. duration 90000 ms and progress 50 give a
					// seek to 45000 ms.
					player.seek(player.getDuration() * sb.getProgress() / 100);
					player.resume();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Keeps the panel open for the whole drag.
				removeCallbacks(hideControllerRunnable);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Previews the target time while dragging, using the same percent-to-time
				// conversion as the seek.
				long time = player.getDuration() * progress / 100;
				TextView timeTextView = (TextView)findViewById(R.id.videoControllerTimeTextView);
				timeTextView.setText(toTimeString(time));
			}
		});
	}
	
	public void showControls() {
		updateState();
		controllsView.setVisibility(View.VISIBLE);
		volumeView.setVisibility(View.GONE);
	}
	
	public void hideControls() {
		controllsView.setVisibility(View.GONE);
		volumeView.setVisibility(View.GONE);
	}
	
	@MethodMetadata(method = -1120393142449199073L)
	private void updateState() {
		if (player != null) {
			// Play shows only when paused and not finished, pause only while playing, restart only
			// when finished.
			findViewById(R.id.videoControllerPlayButton).setVisibility(player.isPaused() && !player.isFinished() ? View.VISIBLE : View.GONE);
			findViewById(R.id.videoControllerPauseButton).setVisibility(player.isPlaying() ? View.VISIBLE : View.GONE);
			findViewById(R.id.videoControllerRestartButton).setVisibility(player.isFinished() ? View.VISIBLE : View.GONE);
			findViewById(R.id.videoControllerVolumeButton).setVisibility(player.isFinished() ? View.GONE : View.VISIBLE);
			
			// The seek row is shown only while the video is playing or paused.
			findViewById(R.id.videoControllerSeekbarLayout).setVisibility((player.isPaused() || player.isPlaying()) ? View.VISIBLE : View.GONE);
			
			SeekBar sb = (SeekBar)findViewById(R.id.videoControllerSeekBar);
			// A zero duration skips the division; e.g. current 30000 ms of 120000 ms sets progress
			// 25.
			if (player.getDuration() != 0) {
				sb.setProgress((int)(player.getCurrentTime() * 100 / player.getDuration()));
				sb.setVisibility(View.VISIBLE);
				sb.setEnabled(player.canSeek());
			} else {
				// INVISIBLE keeps the bar's space so the time labels do not shift.
				sb.setVisibility(View.INVISIBLE);
			}
			
			TextView timeTextView = (TextView)findViewById(R.id.videoControllerTimeTextView);
			timeTextView.setText(toTimeString(player.getCurrentTime()));
			
			TextView durationTextView = (TextView)findViewById(R.id.videoControllerDurationTextView);
			// An unknown (zero) duration leaves the label empty rather than showing 00:00.
			durationTextView.setText(player.getDuration() == 0 ? "" : toTimeString(player.getDuration()));
		}
	}
	
	@MethodMetadata(method = 1780802993100386961L)
	private CharSequence toTimeString(long time) {
		DateFormat dateFormat;
		// Switches to the hour pattern at 3600000 ms (one hour).
		if (time >= 1 * 60 * 60 * 1000) {
			dateFormat = new SimpleDateFormat("hh:mm:ss");
		} else {
			dateFormat = new SimpleDateFormat("mm:ss");
		}
		// UTC keeps the local zone offset from being added, so the Date reads as elapsed time from
		// the epoch.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(new Date(time));
	}
	
	@Override
	@MethodMetadata(method = -192471481074246075L)
	protected void onApplyWatchLayout() {
		super.onApplyWatchLayout();
		
		if (isRoundWatch()) {
			// On round screens the seek row is pushed inward and down to stay inside the visible
			// circle.
			AndroidHelper.setLayoutMarginsDp(findViewById(R.id.videoControllerSeekbarLayout), 20, 55, 20, 0);
		}
	}
	
	@FieldMetadata(field = 137849210850506117L)
	private View controllsView;
	@FieldMetadata(field = -2562615242370437891L)
	private View volumeView;
	@FieldMetadata(field = 5836140646782229641L)
	private Runnable updateStateRunnable;
}
