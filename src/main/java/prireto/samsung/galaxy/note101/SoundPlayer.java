package prireto.samsung.galaxy.note101;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays a raw sound resource once and releases the player when it ends.
 */
public class SoundPlayer {
	private final Context context;

	public SoundPlayer(Context context) {
		this.context = context;
	}

	public void playOnce(int rawResource) {
		MediaPlayer player = MediaPlayer.create(context, rawResource);
		if (player == null)
			return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
}
