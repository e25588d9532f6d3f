/*
 * MIDlet entry point: the constructor stores the instance and display and shows a new KeyState,
 * and start and pause forward to Clock.instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mid extends MIDlet {
   
	 public static Mid ins;
	 public static Display dis;
	 
	 public Mid() {
		ins=this;
		dis=Display.getDisplay(ins);
		dis.setCurrent(new KeyState());
		
	}
	
	protected void startApp() {
		 Clock.instance.showNotify();
	}

	protected void pauseApp() {
		Clock.instance.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}   
	

}
