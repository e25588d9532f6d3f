/*
 * Gives the MIDI system one synthesizer that accepts every message and makes no sound. The
 * provider lists one device description and builds a fresh Synth for any description asked of it.
 * Each Synth is its own receiver, so a sequencer's messages reach a send method that does nothing.
 * Its only state is an open flag toggled by open and close; the other methods return empty arrays,
 * false, zero or null.
 */
import java.util.Collections;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Test stand-in for a sound device: the machines that run the tests have none, so Java's own
 * synthesizer cannot open. This synthesizer takes the MIDI the sequencer plays and drops it.
 */
public class SilentMidi extends MidiDeviceProvider {
	/**
	 * One shared description, returned both by the provider's list and by every Synth, so a lookup
	 * by this description finds the device built here.
	 */
	static final MidiDevice.Info INFO = new MidiDevice.Info("Silent", "tests", "drops MIDI", "1") { };

	public MidiDevice.Info[] getDeviceInfo() { return new MidiDevice.Info[] {INFO}; }

	/**
	 * The info argument is ignored, so a new, closed Synth comes back for any description,
	 * including ones not listed here.
	 */
	public MidiDevice getDevice(MidiDevice.Info info) { return new Synth(); }

	static class Synth implements Synthesizer, Receiver {
		private boolean open;
		public MidiDevice.Info getDeviceInfo() { return INFO; }
		public void open() { open = true; }
		public void close() { open = false; }
		public boolean isOpen() { return open; }
		/**
		 * Under the MIDI device contract, -1 here means timestamps are not supported, and -1
		 * receivers below means no limit.
		 */
		public long getMicrosecondPosition() { return -1; }
		public int getMaxReceivers() { return -1; }
		public int getMaxTransmitters() { return 0; }
		/**
		 * Returning this object means any sequencer wired to the synthesizer calls send below
		 * directly.
		 */
		public Receiver getReceiver() { return this; }
		public List<Receiver> getReceivers() { return Collections.<Receiver>singletonList(this); }
		/**
		 * With no transmitters, asking for one fails instead of handing back an object.
		 */
		public Transmitter getTransmitter() throws MidiUnavailableException { throw new MidiUnavailableException(); }
		public List<Transmitter> getTransmitters() { return Collections.emptyList(); }
		public void send(MidiMessage message, long timeStamp) { }
		public int getMaxPolyphony() { return 0; }
		public long getLatency() { return 0; }
		public MidiChannel[] getChannels() { return new MidiChannel[0]; }
		public VoiceStatus[] getVoiceStatus() { return new VoiceStatus[0]; }
		public boolean isSoundbankSupported(Soundbank soundbank) { return false; }
		public boolean loadInstrument(Instrument instrument) { return false; }
		public void unloadInstrument(Instrument instrument) { }
		public boolean remapInstrument(Instrument from, Instrument to) { return false; }
		public Soundbank getDefaultSoundbank() { return null; }
		public Instrument[] getAvailableInstruments() { return new Instrument[0]; }
		public Instrument[] getLoadedInstruments() { return new Instrument[0]; }
		public boolean loadAllInstruments(Soundbank soundbank) { return false; }
		public void unloadAllInstruments(Soundbank soundbank) { }
		public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) { return false; }
		public void unloadInstruments(Soundbank soundbank, Patch[] patchList) { }
	}
}
