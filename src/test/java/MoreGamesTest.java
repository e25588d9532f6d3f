/*
 * Starts the MIDlet with extra JAD properties, answers the first questions and moves the menu
 * highlight, then checks two outcomes of the platform request: a host that refuses it leaves the
 * menu on screen, and the real host receives it while the MIDlet ends.
 */
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertEquals;

/**
 * Job 14: with MoreGamesOn the menu has More games, which asks the phone to open SiteURL; a phone
 * that refuses leaves the menu as it was.
 */
public class MoreGamesTest {

	@Test
	public void moreGamesOpensTheSiteAndEnds() {
		// The host may report its messages from other threads, hence a concurrent list.
		List<String> said = new CopyOnWriteArrayList<>();
		Message.addListener((level, title, text, thrown) -> said.add(text));
		Phone.start("--propertiesjad", "src/test/resources/more.jad");
		Phone.waitFor("the language screen", () -> Clock.screenId == 10);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		MicroEmulator host = MIDletBridge.getMicroEmulator();
		// The proxy forwards every call to the saved host except platformRequest, which fails with
		// the MIDP exception for a request the phone cannot handle.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MicroEmulator.class},
				(proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) throw new ConnectionNotFoundException("no browser");
					return method.invoke(host, args);
				}));
		// The finally block restores the real host even if setting screen 12 throws, so the later
		// request reaches it.
		try {
			Phone.onUi(() -> Clock.setScreen(12));
		} finally {
			MIDletBridge.setMicroEmulator(host);
		}
		assertEquals("a phone that refuses the request keeps the menu", 0, Clock.screenId);
		// FIRE on the item picked by the two UPs asks the real host for the site and ends the
		// MIDlet.
		Phone.pressToEnd(Phone.FIRE);
		Phone.waitFor("the request for SiteURL", () -> said.toString().contains("http://localhost:8080/more"));
	}
}
