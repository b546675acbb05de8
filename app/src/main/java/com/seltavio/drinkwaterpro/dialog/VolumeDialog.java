/*
 * Lets the user pick a notification volume on a seek bar from 0 to maxVolume, previewing the
 * notification sound at each drag position. The constructor creates the player, the seek bar
 * listener plays it, and the dismiss listener releases it. OK passes the last chosen volume to the
 * listener, and Cancel reports nothing.
 */
package com.seltavio.drinkwaterpro.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.SeekBar;

import com.seltavio.common.DrawableLoader;
import com.seltavio.drinkwaterpro.R;
import com.seltavio.drinkwaterpro.util.Preferences;

public class VolumeDialog extends BaseDialog {

	private int maxVolume;
	private VolumeDialogListener listener;
	private int volume;
	private MediaPlayer player;
	private AudioManager audioManager;
	private int originalVolume = 0;;

	public VolumeDialog(Context context, int maxVolume, int volume, VolumeDialogListener listener) {
		super(context);
		this.maxVolume = maxVolume;
		this.volume = volume;
		this.listener = listener;
		prepareSound();
		audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
		originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	private void prepareSound() {
        Uri defaultSound = Preferences.getInstance(getContext()).getNotificationSoundUri();
        // MediaPlayer.create returns null when the sound cannot be prepared, and the seek bar
        // listener then skips the preview.
        player = MediaPlayer.create(getContext(), defaultSound);
	}

	@Override
	int layoutId() {
		return R.layout.volume_control_dialog;
	}

	@Override
	void initViews() {
		setupSeekBar();
	}

	private void setupSeekBar() {
		SeekBar seekBar = (SeekBar) findViewById(R.id.volume_seekbar);
		DrawableLoader.applyStyle(getContext(), seekBar);
		seekBar.setMax(maxVolume);
		seekBar.setProgress(volume);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags count, so the initial setProgress neither plays a sound nor
				// changes volume. After dismiss the player is null and further events are dropped.
				if (!fromUser || player == null) {
					return;
				}
				
				volume = progress;
				// Progress is scaled to the 0..1 range that MediaPlayer.setVolume takes: with
				// maxVolume 15, progress 6 gives 0.4.
				float vol = progress * 1.0f / maxVolume;
				player.setVolume(vol, vol);
				// A sound that is already playing is paused and rewound, so each move restarts the
				// preview from the start instead of letting it run on.
				if (player.isPlaying()) {
					player.pause();
					player.seekTo(0);
				}
				player.start();
			}
		});
	}
	
	@Override
	void setupButtons() {
		setTitle(R.string.notification_volume);
		String btnOKValue = getContext().getString(R.string.btnOK);
		setButton(DialogInterface.BUTTON_POSITIVE, btnOKValue,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onVolumeChosen(volume);
						}
					}
				});
		String btnCancelValue = getContext().getString(R.string.btnCancel);
		setButton(DialogInterface.BUTTON_NEGATIVE,
				btnCancelValue, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// OK, Cancel and back all end in dismiss, so the player is stopped and released here and
		// set to null so later seek events skip it.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (player != null) {
					player.stop();
					player.release();
					player = null;
				}
			}
		});
	}



	public interface VolumeDialogListener {
		public void onVolumeChosen(int volume);
	}

}
