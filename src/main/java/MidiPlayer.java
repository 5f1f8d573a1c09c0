/*
 * Plays one MIDI resource at a time through the Mobile Media API. `play` closes any current
 * player, then builds a new one from `ResourceLoader` bytes, prefetches it, sets volume 90 and the
 * loop count, and starts it. Disabling stops playback, and later `play` calls do nothing until
 * re-enabled. Exceptions while creating, starting or closing a player are swallowed.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
	private Player player;
	private boolean enabled = true;
	private boolean playing;

	public final void setEnabled(boolean enabled) {
	  this.enabled = enabled;
	  if (!this.enabled) {
		stop();
	  }
	}

	public final boolean isEnabled() {
	  return this.enabled;
	}

	public final void play(int id, int loops) {
	  // When disabled or given id -1, the current playback is left untouched.
	  if (!this.enabled || id == -1) {
		return;
	  }
	  stopPlayback();
	  playing = true;
	  startMidi(id, loops);
	}

	private void stopIfIdle() {
	  if (player != null && !playing) {
		closePlayer();
	  }
	}

	private void stopPlayback() {
	  if (player != null && playing) {
		closePlayer();
	  }
	  playing = false;
	}

	public final void stop() {
	  stopPlayback();
	  // `stopPlayback` leaves `playing` false, so `stopIfIdle` then closes any player still held.
	  stopIfIdle();
	}

	@Override
	public final void playerUpdate(Player player, String evt, Object data) {
	}

	private void startMidi(int id, int loops) {
	  try {
		player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.readBytes(id)),
		    "audio/midi");
		player.addPlayerListener(this);
		player.prefetch();
		VolumeControl volume;
		if ((volume = (VolumeControl) player.getControl("VolumeControl")) != null) {
		  volume.setLevel(90);
		}
		// `setLoopCount` takes -1 for endless looping and throws on 0; that exception is swallowed
		// before start.
		player.setLoopCount(loops);
		player.start();
	  } catch (Exception e) {
	  }
	}

	private void closePlayer() {
	  try {
		player.close();
	  } catch (Exception e) {
	  }
	  // Nulling the reference happens even if `close` threw, so the next play always creates a
	  // fresh player.
	  player = null;
	}
  }
