/*
 * Shows a thumbnail and a status line for a video played on a cast device, with a
 * VideoControllerView driving that playback. The controller is given a Player adapter that
 * forwards every call to the ChromecastMediaPlayer, which is fetched from Connection each time.
 * startVideo stores the content, title, type and callback, then subscribes to player events. Once
 * a cast session starts, the stored content is played unless this is the first start and the
 * device already plays that same content. startCasting subscribes again in non-start mode and
 * opens the device chooser. It relies on startVideo having stored the content and callback first.
 */
package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.activities.ChromecastDeviceChooserActivity;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ChromecastMediaPlayer;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.wear.util.Model;

public class ChromecastVideoView extends LinearLayout {

	/**
	 * Receives playback completion, casting state changes, and a notice when casting stops before
	 * the first start has finished.
	 */
	public static interface Callback {
		void onCompleted();

		void onNotCasting();

		void onCastingChanged(boolean isCasting, String deviceName);
	}

	public ChromecastVideoView(Context context) {
		super(context);
		init();
	}

	public ChromecastVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChromecastVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private Callback callback;
	private String videoContent;
	private String videoContentType;
	private String videoTitle;
	private boolean isActivityStart;

	private void init() {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.video_cast_view, null);

		addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Each method looks up the cast player when called rather than keeping a reference.
		// Seeking is always reported as allowed, and replay plays the stored content again from
		// the start.
		getController().setPlayer(
				new VideoControllerView.Player() {
					@Override
					public int getVolume() {
						return getCastPlayer().getVolume();
					}

					@Override
					public void setVolume(int value) {
						getCastPlayer().setVolume(value);
					}

					@Override
					public boolean isPlaying() {
						return getCastPlayer().isPlaying();
					}

					@Override
					public boolean isPaused() {
						return getCastPlayer().isPaused();
					}

					@Override
					public boolean isFinished() {
						return getCastPlayer().isFinished();
					}

					@Override
					public long getCurrentTime() {
						return getCastPlayer().getCurrentTime();
					}

					@Override
					public long getDuration() {
						return getCastPlayer().getDuration();
					}

					@Override
					public void seek(long value) {
						getCastPlayer().seekInVideo(value);
					}

					@Override
					public void resume() {
						getCastPlayer().resumeVideo();
					}

					@Override
					public void pause() {
						getCastPlayer().pauseVideo();
					}

					@Override
					public boolean canSeek() {
						return true;
					}

					@Override
					public void replay() {
						getCastPlayer().playVideo(videoContent,
								videoContentType, videoTitle);
					}
				}, false);
	}

	public void stopCasting() {
		getCastPlayer().stopCasting();
	}

	/**
	 * Because isActivityStart becomes false here, the next cast start always plays the stored
	 * content, even if the device is already playing it.
	 */
	public void startCasting() {
		castVideo(false);
		ChromecastDeviceChooserActivity.show(getContext());
	}

	public void stopEvents() {
		getCastPlayer().stopEvents();
	}

	public void showInfo(String msg) {
		TextView tv = (TextView) findViewById(R.id.videoViewTextView);
		tv.setText(msg);
	}

	public void startVideo(String title, byte[] thumb, final String content,
			final String contentType, final Callback callback) {
		videoTitle = title;
		this.callback = callback;
		videoContent = content;
		videoContentType = contentType;

		// A null thumbnail gives a null bitmap, which clears the image view.
		Bitmap btm = thumb == null ? null : BitmapFactory.decodeByteArray(
				thumb, 0, thumb.length);

		ImageView iv = (ImageView) findViewById(R.id.videoViewImageView);
		iv.setImageBitmap(btm);
		// The status text is cleared before the new cast attempt.
		showInfo("");
		castVideo(true);
	}

	/**
	 * isActivityStart stays true only until the first cast start or stop event after startVideo.
	 * That first event alone gets the special handling below.
	 */
	private void castVideo(boolean isStart) {
		this.isActivityStart = isStart;
		final ChromecastMediaPlayer player = getCastPlayer();
		player.startEvents(new ChromecastMediaPlayer.Callback() {
			@Override
			public void onPlayCompleted() {
				getController().showControls();
				// The controls are shown again so the user can replay the video after it ends.
				callback.onCompleted();

			}

			@Override
			public void onCastStarted(ChromecastMediaPlayer.Device device) {
				callback.onCastingChanged(true, device.name);
				// For example, when this is the first start and the device already plays
				// videoContent, the video is not restarted. In non-start mode, or for different
				// content, playVideo is called.
				if (!isActivityStart || !videoContent.equals(player.getCurrentContent())) {
					player.playVideo(videoContent,
							videoContentType, videoTitle);
				}
				isActivityStart = false;
			}

			@Override
			public void onCastStopped() {
				callback.onCastingChanged(false, null);
				getController().hideControls();
				// Stopping before the first start has completed is reported once as onNotCasting.
				// The flag is then cleared, so later stops report only the casting change.
				if (isActivityStart) {
					isActivityStart = false;
					callback.onNotCasting();
				}
			}
		});

	}

	private ChromecastMediaPlayer getCastPlayer() {
		return Connection.get(getContext(), ChromecastMediaPlayer.class);
	}

	private VideoControllerView getController() {
		return (VideoControllerView) findViewById(R.id.videoViewController);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		requestApplyInsets();

		if (Model.isRoundWatch()) {
			applyRoundLayout();
		}

	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		WindowInsets inner = super.onApplyWindowInsets(insets);

		if (inner.isRound()) {
			applyRoundLayout();
		}

		return inner;
	}

	/**
	 * On round screens the status text gets 50 dp side margins and a 10 dp top margin.
	 */
	private void applyRoundLayout() {
		AndroidHelper.setLayoutMarginsDp(
				(TextView) findViewById(R.id.videoViewTextView), 50, 10, 50, 0);
	}

}
