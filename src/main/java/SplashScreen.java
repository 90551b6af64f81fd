/*
 * Puts a white canvas with the centred logo on screen as soon as it is built. It switches the
 * display to the next screen on a key press or when a two-second timer fires, whichever comes
 * first.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows /sms.png for about two seconds, or until a key is pressed, then hands the display to the
 * next screen
 *
 */
public class SplashScreen extends Canvas {

    private Display display;

    private Displayable next;

    private Image logo;

    private Timer timer = new Timer();

    public SplashScreen(Display display, Displayable next) {
        this.display = display;
        this.next = next;
        try {
            // If the image cannot be loaded, logo stays null and paint draws only the white
            // background.
            logo = Image.createImage("/sms.png");
        } catch (Exception e) {
        }
        display.setCurrent(this);
        timer.schedule(new TimerTask() {
            public void run() {
                dismiss();
            }
        }, 2000);
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (logo != null) {
            g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected void keyPressed(int keyCode) {
        dismiss();
    }

    private void dismiss() {
        // Cancelling stops the pending timer task, so a key press before two seconds does not
        // switch screens again.
        timer.cancel();
        display.setCurrent(next);
    }

}
