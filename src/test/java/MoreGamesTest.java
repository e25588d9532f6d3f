import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job 14: with MoreGamesOn the menu has More games, which asks the phone to open SiteURL. */
public class MoreGamesTest {

	@Test
	public void moreGamesOpensTheSiteAndEnds() {
		List<String> said = new CopyOnWriteArrayList<>();
		Message.addListener((level, title, text, thrown) -> said.add(text));
		Phone.start("--propertiesjad", "src/test/resources/more.jad");
		Phone.waitFor("the language screen", () -> Clock.screenId == 10);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.pressToEnd(Phone.FIRE);
		Phone.waitFor("the request for SiteURL", () -> said.toString().contains("http://localhost:8080/more"));
	}
}
