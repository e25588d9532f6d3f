/*
 * Plays one looping MIDI track from the resource /0.mid. loadMusic must create the player first;
 * playTrack restarts it when sound is enabled, and stopMusic halts it. Every player error is
 * swallowed, so a failed load leaves playback silently off.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
	
	public static boolean enabled = true;
	private static final boolean[] playable = {true,true,true};
	private static final boolean[] keepAlive = {true,true,true};
	
	private static Player[] players = new Player[1];	
	private static long lastStartTime;
	
	
	public static final void loadMusic() {
		for (int i=0; i<=0; i++) {
			try {
				
				InputStream is = Mid.ins.getClass().getResourceAsStream("/"+i+".mid");
				players[0] = Manager.createPlayer(is, "audio/midi");				
				players[0].realize();
				// A loop count of -1 repeats indefinitely.
				players[0].setLoopCount(-1);
				
			} catch (Exception e) { }
		}	
	}
		
	
	public static final void playTrack(int id) {
		
		stopMusic();
		if (Options.soundEnabled) {
			try {
				if (!playable[0]) {
					if (System.currentTimeMillis()<(lastStartTime)) {
						
						return;
					}
					return;
				}
				int trackToKeep = 0;
				Player keep = players[trackToKeep];
				
				if (keep != null ) {
					// keepAlive[0] is true, so trackToKeep becomes -1, and the loop below
					// deallocates the player before start brings it back.
					if (keepAlive[trackToKeep] || keep.getState() == Player.STARTED) {
						trackToKeep = -1;
					}
														
					for (int i=0; i<=0; i++) {
						
						if (i == trackToKeep) {						
							continue;
						}											
						
						try {
							players[i].deallocate();
							
							
						}
						catch (Exception e) { }
					}	
						
					Thread.yield();											
					
					try {
						
						keep.start();																	
						lastStartTime=System.currentTimeMillis()+600;
					
					}
					catch (Exception e) { }					
				}
				enabled = true;
			}
			catch (Exception e) { }
		}
	}
	
	public static final void stopMusic() {
					
		for (int i=0; i<=0; i++) {
			try {		
				players[0].stop();
				players[0].deallocate();
			}
			catch (Exception e) { }
		}
		
	}
	
	

}
