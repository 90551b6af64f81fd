/*
 * Drives a phone app that sends text messages through a web gateway, using one of ten stored
 * username and password pairs. The constructor reads every setting from the Preferences store and
 * fills in defaults. refresh() then turns those fields into commands and shared screens, and each
 * screen method builds its own form and records its name in currentMenu. commandAction is the
 * single listener: it matches the incoming Command by reference and uses currentMenu to decide
 * where Back, Save, Send and list selections lead. Send and Check build a URL-encoded query in
 * data and pass it, with the server address and cookie, to a FetcherGSMS while the connecting form
 * is shown.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet for sending free SMS through a gateway server using stored accounts.
 */
public class MagicSMS extends MIDlet implements CommandListener, Runnable {

    /**
     * Shown only by about(), after the app name on the info screen.
     */
    String ver = "20100430"; // version
    String server; // Server address.
    /**
     * Query of the most recent send or check request. The captcha step appends the typed answer to
     * this same value, so it must still hold the send request when the captcha form is submitted.
     */
    String data;
    String str;
    /**
     * Username of the account in use; magicSMSpass holds its password. An empty username makes
     * both Send and Check show an error instead of starting a request, and inputsms writes both
     * values back to the store each time it runs.
     */
    String magicSMSacc;
    String magicSMSpass;
    String magicSMSlaststatus; // last status report
    /**
     * Send type, defaulting to "1". Only that value makes the send form show the account and
     * status lines and makes Send and Check start a request.
     */
    String SMStype; // sms type
    String recp; // sms recipient
    /**
     * Language switch: "1" selects the first label set in refresh and the screens, and any other
     * value selects the second. option() stores "1" for its first language row and "0" for its
     * second.
     */
    String ntv;
    /**
     * With "1", the message field is prefilled with a newline plus sign and the disable command is
     * offered; with "0", the field starts empty and the enable command is offered.
     */
    String sig;
    String defaultserver = "http://gateway.relay.example"; // default
    /**
     * Name of the screen last built: "Main", "sms", "account", "editacc1" to "editacc10",
     * "editsign", "option", "about" or "captcha". commandAction reads it to route Back, Save, Send
     * and list picks, so a new screen must set it. inputnear and errorMessage leave it unchanged.
     */
    String currentMenu = null;
    /**
     * Read only in option(), together with ntv, to preselect the language popup; saving options
     * always resets it to "0".
     */
    String isbb;
    /**
     * Recently used recipients, newest in near1. The default "0" marks an unused slot, and because
     * it is one character long inputnear leaves it out of the list.
     */
    String near1, near2, near3, near4, near5, near6, near7, near8, near9, near10; //nearest numbers.
    /**
     * Session value sent with every request as the cookies parameter. Requests start only when it
     * is neither the text "null" nor "0", so the empty string set when switching accounts still
     * lets them go out.
     */
    String cookie = null;
    String lastcookie;
    String scaptcha; // captcha.
    /**
     * Ten account slots: slot N is accN with passN, stored under keys "accN" and "passN", and an
     * empty string marks an empty slot. Row i of acclist is slot i+1.
     */
    String acc1, acc2, acc3, acc4, acc5, acc6, acc7, acc8, acc9, acc10;
    String pass1, pass2, pass3, pass4, pass5, pass6, pass7, pass8, pass9, pass10;
    String sign;
    /**
     * Vibration setting as stored text ("Off", "500" or another value); dr holds the same setting
     * in milliseconds for vibrate(). The constructor and the option save keep the two in step.
     */
    String dur;
    String remain;
    int dr;
    int wcount;
    urlencode _urlencode = new urlencode();
    Display display = null;
    List menu = null;
    Form ResultForm = null;
    Form inputForm = null;
    Form connectForm = null;
    Form captchaform = null;
    private List acclist = null;
    private List nearlist = null;
    private ChoiceGroup cgserver = null;
    private ChoiceGroup cglang = null;
    private ChoiceGroup vibra = null;
    /**
     * Backing store for every persisted setting. Each put is held until a later save() call writes
     * it.
     */
    Preferences mPreferences = null;
    // Images
    // Top Graphics
    Image img_sms;
    /**
     * Image placed under the captcha field by inputcaptcha; that method reads it as it stands, so
     * it must be set before that screen is built.
     */
    Image im;
    private Image img_menu;
    private Image img_option;
    private Image img_info;
    private Image img_acc;
    // OUTPUT Labels
    public StringItem messageLabel; // labels the result area
    public StringItem statusLabel;
    public StringItem messageConnectLabel;
    public StringItem curAcc;
    // INPUT Textfield
    TextField input = null;
    TextField acode = null;
    TextField captcha = null;
    // Commands
    Command checkCommand;
    Command nearCommand;
    Command backmainMenuCommand;
    Command backCommand;
    Command sendCommand;
    Command stopCommand;
    Command saveCommand;
    Command setupCommand;
    Command exitCommand;
    Command useCommand;
    Command seCommand;
    Command delCommand;
    Command disCommand;
    Command signCommand;
    Command enableCommand;

    private SplashScreen splashScreen;

    /**
     * Loads application preferences and images, then builds the screens.
     */
    public MagicSMS() {
        try {
            // Every get below reads from this store. A null result, such as for a key never
            // written, is replaced by the default in the block that follows it.
            mPreferences = new Preferences("preferences");
        } catch (RecordStoreException rse) {
        }
        // Get server from preferences.
        server = mPreferences.get("magicServer");
        if (server == null) {
            server = defaultserver;
        }



        SMStype = mPreferences.get("SMStype");
        if (SMStype == null) {
            SMStype = "1";
        }

        magicSMSacc = mPreferences.get("magicSMSacc");
        if (magicSMSacc == null) {
            magicSMSacc = "";
        }
        magicSMSpass = mPreferences.get("magicSMSpass");
        if (magicSMSpass == null) {
            magicSMSpass = "";
        }
        magicSMSlaststatus = mPreferences.get("magicSMSlaststatus");
        if (magicSMSlaststatus == null) {
            magicSMSlaststatus = "Nothing";
        }
        sign = mPreferences.get("sign");
        if (sign == null) {
            sign = "";
        }
        acc1 = mPreferences.get("acc1");
        if (acc1 == null) {
            acc1 = "";
        }
        pass1 = mPreferences.get("pass1");
        if (pass1 == null) {
            pass1 = "";
        }
        acc2 = mPreferences.get("acc2");
        if (acc2 == null) {
            acc2 = "";
        }
        pass2 = mPreferences.get("pass2");
        if (pass2 == null) {
            pass2 = "";
        }
        acc3 = mPreferences.get("acc3");
        if (acc3 == null) {
            acc3 = "";
        }
        pass3 = mPreferences.get("pass3");
        if (pass3 == null) {
            pass3 = "";
        }
        acc4 = mPreferences.get("acc4");
        if (acc4 == null) {
            acc4 = "";
        }
        pass4 = mPreferences.get("pass4");
        if (pass4 == null) {
            pass4 = "";
        }
        acc5 = mPreferences.get("acc5");
        if (acc5 == null) {
            acc5 = "";
        }
        pass5 = mPreferences.get("pass5");
        if (pass5 == null) {
            pass5 = "";
        }
        acc6 = mPreferences.get("acc6");
        if (acc6 == null) {
            acc6 = "";
        }
        pass6 = mPreferences.get("pass6");
        if (pass6 == null) {
            pass6 = "";
        }
        acc7 = mPreferences.get("acc7");
        if (acc7 == null) {
            acc7 = "";
        }
        pass7 = mPreferences.get("pass7");
        if (pass7 == null) {
            pass7 = "";
        }
        acc8 = mPreferences.get("acc8");
        if (acc8 == null) {
            acc8 = "";
        }
        pass8 = mPreferences.get("pass8");
        if (pass8 == null) {
            pass8 = "";
        }
        acc9 = mPreferences.get("acc9");
        if (acc9 == null) {
            acc9 = "";
        }
        pass9 = mPreferences.get("pass9");
        if (pass9 == null) {
            pass9 = "";
        }
        acc10 = mPreferences.get("acc10");
        if (acc10 == null) {
            acc10 = "";
        }
        pass10 = mPreferences.get("pass10");
        if (pass10 == null) {
            pass10 = "";
        }
        sig = mPreferences.get("sig");
        if (sig == null) {
            sig = "0";
        }
        ntv = mPreferences.get("ntv");
        if (ntv == null) {
            ntv = "1";
        }
        isbb = mPreferences.get("isbb");
        if (isbb == null) {
            isbb = "0";
        }
        near1 = mPreferences.get("near1");
        if (near1 == null) {
            near1 = "0";
        }
        near2 = mPreferences.get("near2");
        if (near2 == null) {
            near2 = "0";
        }
        near3 = mPreferences.get("near3");
        if (near3 == null) {
            near3 = "0";
        }
        near4 = mPreferences.get("near4");
        if (near4 == null) {
            near4 = "0";
        }
        near5 = mPreferences.get("near5");
        if (near5 == null) {
            near5 = "0";
        }
        near6 = mPreferences.get("near6");
        if (near6 == null) {
            near6 = "0";
        }
        near7 = mPreferences.get("near7");
        if (near7 == null) {
            near7 = "0";
        }
        near8 = mPreferences.get("near8");
        if (near8 == null) {
            near8 = "0";
        }
        near9 = mPreferences.get("near9");
        if (near9 == null) {
            near9 = "0";
        }
        near10 = mPreferences.get("near10");
        if (near10 == null) {
            near10 = "0";
        }
        // Examples: a stored "1" becomes dur "500" with dr 500; a stored "1000" stays "1000" with
        // dr 1000; no stored value gives "Off" with dr 0. option() later maps any value other than
        // "Off" and "500" to its 1000 ms row.
        dur = mPreferences.get("dur");
        if (dur == null) {
            dur = "Off";
            dr = 0;
        } else if (dur.equals("Off")) {
            dr = 0;
        } else if (dur.equals("1") || dur.equals("500")) {
            dur = "500";
            dr = 500;
        } else {
            dr = 1000;
        }
        lastcookie = mPreferences.get("lastcookie");
        if (lastcookie == null) {
            lastcookie = "";
        }
        // The session value starts from the last saved one, which defaults to the empty string.
        cookie = lastcookie;
        // Each icon loads on its own; a failed load leaves that image null, and the lists later
        // append rows with a null image, which List accepts.
        try {
            img_menu = Image.createImage("/139.png");
        } catch (Exception e) {
        }

        try {
            img_acc = Image.createImage("/acc.png");
        } catch (Exception e) {
        }
        try {
            img_option = Image.createImage("/opt.png");
        } catch (Exception e) {
        }
        try {
            img_info = Image.createImage("/about.png");
        } catch (Exception e) {
        }
        try {
            img_sms = Image.createImage("/sms.png");
        } catch (Exception e) {
        }
        // Builds the commands and shared screens here so that menu exists before startApp passes
        // it to the splash screen.
        refresh();
    }

    /**
     * Called to start application execution.
     *
     * On first start the splash screen is shown, which leads to the main menu.
     */
    public void startApp() throws MIDletStateChangeException {
        // display is null only on the first call, so a resume after pauseApp neither rebuilds the
        // screens nor shows the splash again.
        if (display == null) {
            // Repeats the constructor's refresh; the splash screen receives this menu as the
            // screen it hands over to.
            refresh();
            display = Display.getDisplay(this);
            splashScreen = new SplashScreen(display, menu);
            splashScreen.setFullScreenMode(true);
            currentMenu = "Main";
        }
    }

    /**
     * Nothing is released on pause; the null check in startApp keeps the existing screens when the
     * app resumes.
     */
    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Called from the exit command with true. Settings are written where they change, not
        // here.
        notifyDestroyed(); // terminates app
    }

    /**
     * Under MIDP a duration of 0 turns vibration off, so with the "Off" setting the calls in
     * inputcaptcha and errorMessage cause no vibration.
     */
    public void vibrate(int dr) {
        display.vibrate(dr);
    }

    /**
     * Recreates every Command and the menu, account list, connecting form and result form from the
     * current fields. commandAction matches commands by reference, so a form built before a
     * refresh keeps the old Command objects and no longer matches. That is why every caller then
     * rebuilds the screen it shows next with inputsms, account or mainMenu.
     */
    public void refresh() {
        // create commands in the selected language
        if (ntv.equals("1")) {
            backmainMenuCommand = new Command("Back to Menu", Command.EXIT, 5);
            backCommand = new Command("Quay la\u0323i", Command.EXIT, 5);
            sendCommand = new Command("G\u01b0\u0309i", Command.OK, 1);
            stopCommand = new Command("D\u01b0\u0300ng", Command.EXIT, 1);
            saveCommand = new Command("Lưu", Command.SCREEN, 1);
            exitCommand = new Command("Thoa\u0301t", Command.EXIT, 5);
            checkCommand = new Command("Check Account", Command.SCREEN, 2);
            nearCommand = new Command("Used Numbers", Command.SCREEN, 3);
            seCommand = new Command("Chose Account", Command.SCREEN, 4);
            useCommand = new Command("Use Account", Command.SCREEN, 1);
            delCommand = new Command("Delete Account", Command.OK, 3);
            disCommand = new Command("Disable signature", Command.SCREEN, 4);
            signCommand = new Command("Edit signature", Command.SCREEN, 4);
            enableCommand = new Command("Enable signature", Command.SCREEN, 4);
        } else {
            backmainMenuCommand = new Command("về menu", Command.EXIT, 5);
            backCommand = new Command("tr\u01a1\u0309 l\u1ea1i", Command.EXIT, 5);
            sendCommand = new Command("gửi", Command.OK, 1);
            stopCommand = new Command("dừng", Command.EXIT, 1);
            saveCommand = new Command("lưu", Command.SCREEN, 1);
            exitCommand = new Command("thoát", Command.EXIT, 5);
            nearCommand = new Command("số dùng gần đây", Command.SCREEN, 3);
            seCommand = new Command("chọn tài khoản", Command.SCREEN, 4);
            checkCommand = new Command("kiểm tra tài khoản", Command.SCREEN, 2);
            useCommand = new Command("Sử dụng tài khoản", Command.SCREEN, 1);
            delCommand = new Command("Xóa tài khoản", Command.OK, 3);
            signCommand = new Command("Sửa chữ ký", Command.SCREEN, 4);
            disCommand = new Command("tắt chữ ký", Command.SCREEN, 4);
            enableCommand = new Command("bật chữ ký", Command.SCREEN, 4);
        }
        // Create menu components
        // Menu

        menu = new List("vsms", List.IMPLICIT);
        if (ntv.equals("1")) {
            menu.append("vsms", img_sms);
            menu.append("Accounts", img_acc);
            menu.append("Option", img_option);
            menu.append("About", img_info);
        } else {
            menu.append("vsms", img_sms);
            menu.append("tài khoản", img_acc);
            menu.append("Tùy chọn", img_option);
            menu.append("Thông tin", img_info);
        }
        menu.addCommand(exitCommand);
        menu.setCommandListener(this);

        // Cai dat cac account
        acclist = new List("Accounts List", List.IMPLICIT);
        acclist.append(acc1, img_acc);
        acclist.append(acc2, img_acc);
        acclist.append(acc3, img_acc);
        acclist.append(acc4, img_acc);
        acclist.append(acc5, img_acc);
        acclist.append(acc6, img_acc);
        acclist.append(acc7, img_acc);
        acclist.append(acc8, img_acc);
        acclist.append(acc9, img_acc);
        acclist.append(acc10, img_acc);
        acclist.append(sign, img_info);
        acclist.addCommand(backCommand);
        acclist.addCommand(delCommand);
        acclist.addCommand(useCommand);
        acclist.addCommand(signCommand);
        acclist.setCommandListener(this);

        // Create connect form class
        if (ntv.equals("1")) {
            // Shown while a request runs. Its Stop command only switches the display back to
            // inputForm.
            connectForm = new Form("Connecting...");
            messageConnectLabel = new StringItem(null, "");
        } else {
            connectForm = new Form("đang kết nối");
            messageConnectLabel = new StringItem(null, "");
        }
        connectForm.append(messageConnectLabel);
        connectForm.addCommand(stopCommand);
        connectForm.setCommandListener(this);

        // Create result form
        if (ntv.equals("1")) {
            ResultForm = new Form("Result");
        } else {
            ResultForm = new Form("kết quả");
        }
        // Starts with no text.
        messageLabel = new StringItem(null, null);
        ResultForm.append(messageLabel);
        ResultForm.addCommand(backCommand);
        ResultForm.setCommandListener(this);
    }

    /**
     * shows main menu
     */
    void mainMenu() {
        // release drops the per-screen form and field references first; menu survives because
        // refresh owns it.
        release();
        display.setCurrent(menu);
        currentMenu = "Main";
    }

    /**
     * Screen to receive inputs for sending sms
     */
    public void inputsms() {
        // Builds a fresh send form on every call, so recipient and message start empty apart from
        // the optional signature.
        if (ntv.equals("1")) {
            inputForm = new Form("Free SMS");
            // The recipient holds up to 20 characters. The first label set restricts it to digits,
            // and the second uses the phone-number constraint.
            input = new TextField("Recipient:", "", 20, TextField.NUMERIC);
            if (sig.equals("0")) {
                acode = new TextField("SMS:", "", 135, TextField.ANY);
            } else {
                // The signature follows a newline and counts toward the 135-character limit. For
                // example, a 20-character signature leaves 135 - 1 - 20 = 114 characters for the
                // message.
                acode = new TextField("SMS:", "\n"+sign, 135, TextField.ANY);
            }
            curAcc = new StringItem("Current Account:", "" + magicSMSacc);
            statusLabel = new StringItem("Last report:", "" + magicSMSlaststatus);
        } else {
            inputForm = new Form("gửi tin nhắn miễn phí");
            input = new TextField("người nhận:", "", 20, TextField.PHONENUMBER);
            if (sig.equals("0")) {
                acode = new TextField("SMS:", "", 135, TextField.ANY);
            } else {
                acode = new TextField("SMS:", "\n"+sign, 135, TextField.ANY);
            }
            curAcc = new StringItem("tài khoản hiện tại:", "" + magicSMSacc);
            statusLabel = new StringItem("Thông báo gần nhất", "" + magicSMSlaststatus);
        }
        // Cache data
        mPreferences.put("magicSMSacc", magicSMSacc);
        mPreferences.put("magicSMSpass", magicSMSpass);
        try {
            mPreferences.save();
        } catch (RecordStoreException rse) {
        }
        // set command and its listener for send free sms screen
        inputForm.addCommand(backmainMenuCommand);
        inputForm.addCommand(nearCommand);
        inputForm.addCommand(checkCommand);
        inputForm.addCommand(sendCommand);
        inputForm.addCommand(seCommand);
        // Only one of the two signature toggles is offered, chosen by the current sig value.
        if (sig.equals("1")) {
            inputForm.addCommand(disCommand);
        } else {
            inputForm.addCommand(enableCommand);
        }

        inputForm.setCommandListener(this);
        // add components to screen
        inputForm.append(input);
        inputForm.append(acode);
        // The account and last-report lines appear only for send type "1", the same type that Send
        // and Check require.
        if (SMStype.equals("1")) {
            inputForm.append("Viettel Portal");
            inputForm.append(curAcc);
            inputForm.append(statusLabel);
        }

        display.setCurrent(inputForm);
        currentMenu = "sms";
    }

    /**
     * Danh sach so tu dung gan day
     */
    public void inputnear() {

        // A new list is built on every call, in near1 to near10 order. currentMenu stays "sms"
        // while it shows, which tells the selection branch of commandAction to copy the picked
        // number into the recipient field.
        nearlist = new List("Numbers:", List.IMPLICIT);
        // length() > 1 skips the "0" placeholder, and with it any other one-character entry.
        if (near1.length() > 1) {
            nearlist.append(near1, img_menu);
        }
        if (near2.length() > 1) {
            nearlist.append(near2, img_menu);
        }
        if (near3.length() > 1) {
            nearlist.append(near3, img_menu);
        }
        if (near4.length() > 1) {
            nearlist.append(near4, img_menu);
        }
        if (near5.length() > 1) {
            nearlist.append(near5, img_menu);
        }
        if (near6.length() > 1) {
            nearlist.append(near6, img_menu);
        }
        if (near7.length() > 1) {
            nearlist.append(near7, img_menu);
        }
        if (near8.length() > 1) {
            nearlist.append(near8, img_menu);
        }
        if (near9.length() > 1) {
            nearlist.append(near9, img_menu);
        }
        if (near10.length() > 1) {
            nearlist.append(near10, img_menu);
        }

        // Give list command and set it listener
        nearlist.addCommand(backCommand);
        nearlist.setCommandListener(this);
        display.setCurrent(nearlist);
    }

    /**
     * luu gan day
     */
    public void savenear(String near) {

        // An empty recipient is not recorded. If it equals near1, nothing moves. Otherwise every
        // entry shifts down one slot and near10's old value is dropped. Example: with near1 "111"
        // and near2 "222", saving "333" gives near1 "333", near2 "111", near3 "222". Only near1 is
        // compared, so a number already in a lower slot is stored again at the top.
        if (near.length() > 0) {
            if (near.equals(near1)) {
                mPreferences.put("near1", near);
                near1 = near;
            } else {
                // The shift runs from the bottom up so each value is copied before its own slot is
                // overwritten; running it top down would fill every slot with the new number.
                mPreferences.put("near10", near9);
                near10 = near9;
                mPreferences.put("near9", near8);
                near9 = near8;
                mPreferences.put("near8", near7);
                near8 = near7;
                mPreferences.put("near7", near6);
                near7 = near6;
                mPreferences.put("near6", near5);
                near6 = near5;
                mPreferences.put("near5", near4);
                near5 = near4;
                mPreferences.put("near4", near3);
                near4 = near3;
                mPreferences.put("near3", near2);
                near3 = near2;
                mPreferences.put("near2", near1);
                near2 = near1;
                mPreferences.put("near1", near);
                near1 = near;
            }
            // The shifted entries go to the record store only here; a failed save leaves them
            // changed in memory alone.
            try {
                mPreferences.save();
            } catch (RecordStoreException rse) {
            }
        }
    }

    /**
     * xoa account da chon
     */
    public void delacc() {
        // Clears the in-memory slot for the selected acclist row and blanks its stored keys.
        // Nothing is saved here; the delCommand branch of commandAction saves right after.
        if (acclist.getSelectedIndex() == 0) {
            acc1 = "";
            pass1 = "";
        }
        if (acclist.getSelectedIndex() == 1) {
            acc2 = "";
            pass2 = "";
        }
        if (acclist.getSelectedIndex() == 2) {
            acc3 = "";
            pass3 = "";
        }
        if (acclist.getSelectedIndex() == 3) {
            acc4 = "";
            pass4 = "";
        }
        if (acclist.getSelectedIndex() == 4) {
            acc5 = "";
            pass5 = "";
        }
        if (acclist.getSelectedIndex() == 5) {
            acc6 = "";
            pass6 = "";
        }
        if (acclist.getSelectedIndex() == 6) {
            acc7 = "";
            pass7 = "";
        }
        if (acclist.getSelectedIndex() == 7) {
            acc8 = "";
            pass8 = "";
        }
        if (acclist.getSelectedIndex() == 8) {
            acc9 = "";
            pass9 = "";
        }
        if (acclist.getSelectedIndex() == 9) {
            acc10 = "";
            pass10 = "";
        }
        // The key is the row index plus one, so row 0 clears "acc1" and "pass1".
        mPreferences.put("acc" + (acclist.getSelectedIndex() + 1), "");
        mPreferences.put("pass" + (acclist.getSelectedIndex() + 1), "");
    }

    /**
     * dung account da chon
     */
    public void useacc() {
        // Copies the selected slot into the account in use and clears cookie, so no session value
        // from the previous account is sent. Row 10, the signature row, matches no branch and
        // leaves everything as it was.
        if (acclist.getSelectedIndex() == 0) {
            magicSMSacc = acc1;
            magicSMSpass = pass1;
            cookie = "";
            refresh();
        } else if (acclist.getSelectedIndex() == 1) {
            magicSMSacc = acc2;
            magicSMSpass = pass2;
            cookie = "";
            refresh();
        } else if (acclist.getSelectedIndex() == 2) {
            magicSMSacc = acc3;
            magicSMSpass = pass3;
            cookie = "";
            refresh();
        } else if (acclist.getSelectedIndex() == 3) {
            magicSMSacc = acc4;
            magicSMSpass = pass4;
            cookie = "";
            refresh();
        } else if (acclist.getSelectedIndex() == 4) {
            magicSMSacc = acc5;
            magicSMSpass = pass5;
            cookie = "";
            refresh();
        } else if (acclist.getSelectedIndex() == 5) {
            magicSMSacc = acc6;
            magicSMSpass = pass6;
            cookie = "";
            refresh();
        } else if (acclist.getSelectedIndex() == 6) {
            magicSMSacc = acc7;
            magicSMSpass = pass7;
            cookie = "";
            refresh();
        } else if (acclist.getSelectedIndex() == 7) {
            magicSMSacc = acc8;
            magicSMSpass = pass8;
            cookie = "";
            refresh();
        } else if (acclist.getSelectedIndex() == 8) {
            magicSMSacc = acc9;
            magicSMSpass = pass9;
            cookie = "";
            refresh();
        } else if (acclist.getSelectedIndex() == 9) {
            magicSMSacc = acc10;
            magicSMSpass = pass10;
            cookie = "";
            refresh();
        }
    }

    /**
     * Saves sig at once; the caller then refreshes and rebuilds the send form so the message field
     * and toggle follow the new value.
     */
    public void disablesign() {
        sig = "0";
        mPreferences.put("sig", sig);
        try {
            mPreferences.save();
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * Counterpart of disablesign. The next inputsms prefills the message field with a newline and
     * sign.
     */
    public void enablesign() {
        sig = "1";
        mPreferences.put("sig", sig);
        try {
            mPreferences.save();
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * currentMenu "editsign" makes Save store the text as sign and makes Back return to the
     * account list. The field allows 100 characters, but the send form places it after a newline
     * inside its 135-character limit.
     */
    public void editsign() {
        inputForm = new Form("Edit Signature");
        input = new TextField("Your Signature:", sign, 100, TextField.ANY);
        inputForm.addCommand(backCommand);
        inputForm.addCommand(saveCommand);
        inputForm.append(input);
        inputForm.setCommandListener(this);

        display.setCurrent(inputForm);
        currentMenu = "editsign";
    }

    /**
     *cai dat tai khoan 1
     */
    public void editacc1() {
        // Editor for slot 1. The username holds 20 characters under the URL input constraint, and
        // the password is masked; both start from the stored values. currentMenu "editacc1" makes
        // Save write slot 1 and makes Back return to the account list.
        inputForm = new Form("Edit Account 1");
        input = new TextField("User Name:", acc1, 20, TextField.URL);
        acode = new TextField("Password:", pass1, 20, TextField.PASSWORD);
        inputForm.addCommand(backCommand);
        inputForm.addCommand(saveCommand);
        inputForm.append(input);
        inputForm.append(acode);
        inputForm.append("Bạn phải có tài khoản tại Viettel Portal sử dụng dịch vụ này");
        inputForm.setCommandListener(this);
        display.setCurrent(inputForm);
        currentMenu = "editacc1";
    }

    /**
     *cai dat tai khoan 2
     */
    public void editacc2() {
        // Same editor for slot 2; only the title, the prefilled values and currentMenu differ.
        inputForm = new Form("Edit Account 2");
        input = new TextField("User Name:", acc2, 20, TextField.URL);
        acode = new TextField("Password:", pass2, 20, TextField.PASSWORD);
        inputForm.addCommand(backCommand);
        inputForm.addCommand(saveCommand);
        inputForm.append(input);
        inputForm.append(acode);
        inputForm.append("Bạn phải có tài khoản tại Viettel Portal sử dụng dịch vụ này");
        inputForm.setCommandListener(this);
        display.setCurrent(inputForm);
        currentMenu = "editacc2";
    }

    /**
     *cai dat tai khoan 3
     */
    public void editacc3() {
        // Same editor for slot 3, routed by currentMenu "editacc3".
        inputForm = new Form("Edit Account 3");
        input = new TextField("User Name:", acc3, 20, TextField.URL);
        acode = new TextField("Password:", pass3, 20, TextField.PASSWORD);
        inputForm.addCommand(backCommand);
        inputForm.addCommand(saveCommand);
        inputForm.append(input);
        inputForm.append(acode);
        inputForm.append("Bạn phải có tài khoản tại Viettel Portal sử dụng dịch vụ này");
        inputForm.setCommandListener(this);
        display.setCurrent(inputForm);
        currentMenu = "editacc3";
    }

    /**
     *cai dat tai khoan 4
     */
    public void editacc4() {
        // Same editor for slot 4, routed by currentMenu "editacc4".
        inputForm = new Form("Edit Account 4");
        input = new TextField("User Name:", acc4, 20, TextField.URL);
        acode = new TextField("Password:", pass4, 20, TextField.PASSWORD);
        inputForm.addCommand(backCommand);
        inputForm.addCommand(saveCommand);
        inputForm.append(input);
        inputForm.append(acode);
        inputForm.append("Bạn phải có tài khoản tại Viettel Portal sử dụng dịch vụ này");
        inputForm.setCommandListener(this);
        display.setCurrent(inputForm);
        currentMenu = "editacc4";
    }

    /**
     * Same editor for slot 5, routed by currentMenu "editacc5".
     */
    public void editacc5() {
        inputForm = new Form("Edit Account 5");
        input = new TextField("User Name:", acc5, 20, TextField.URL);
        acode = new TextField("Password:", pass5, 20, TextField.PASSWORD);
        inputForm.addCommand(backCommand);
        inputForm.addCommand(saveCommand);
        inputForm.append(input);
        inputForm.append(acode);
        inputForm.append("Bạn phải có tài khoản tại Viettel Portal sử dụng dịch vụ này");
        inputForm.setCommandListener(this);
        display.setCurrent(inputForm);
        currentMenu = "editacc5";
    }

    /**
     * Same editor for slot 6, routed by currentMenu "editacc6".
     */
    public void editacc6() {
        inputForm = new Form("Edit Account 6");
        input = new TextField("User Name:", acc6, 20, TextField.URL);
        acode = new TextField("Password:", pass6, 20, TextField.PASSWORD);
        inputForm.addCommand(backCommand);
        inputForm.addCommand(saveCommand);
        inputForm.append(input);
        inputForm.append(acode);
        inputForm.append("Bạn phải có tài khoản tại Viettel Portal sử dụng dịch vụ này");
        inputForm.setCommandListener(this);
        display.setCurrent(inputForm);
        currentMenu = "editacc6";
    }

    /**
     * Same editor for slot 7, routed by currentMenu "editacc7".
     */
    public void editacc7() {
        inputForm = new Form("Edit Account 7");
        input = new TextField("User Name:", acc7, 20, TextField.URL);
        acode = new TextField("Password:", pass7, 20, TextField.PASSWORD);
        inputForm.addCommand(backCommand);
        inputForm.addCommand(saveCommand);
        inputForm.append(input);
        inputForm.append(acode);
        inputForm.append("Bạn phải có tài khoản tại Viettel Portal sử dụng dịch vụ này");
        inputForm.setCommandListener(this);
        display.setCurrent(inputForm);
        currentMenu = "editacc7";
    }

    /**
     * Same editor for slot 8, routed by currentMenu "editacc8".
     */
    public void editacc8() {
        inputForm = new Form("Edit Account 8");
        input = new TextField("User Name:", acc8, 20, TextField.URL);
        acode = new TextField("Password:", pass8, 20, TextField.PASSWORD);
        inputForm.addCommand(backCommand);
        inputForm.addCommand(saveCommand);
        inputForm.append(input);
        inputForm.append(acode);
        inputForm.append("Bạn phải có tài khoản tại Viettel Portal sử dụng dịch vụ này");
        inputForm.setCommandListener(this);
        display.setCurrent(inputForm);
        currentMenu = "editacc8";
    }

    /**
     * Same editor for slot 9, routed by currentMenu "editacc9".
     */
    public void editacc9() {
        inputForm = new Form("Edit Account 9");
        input = new TextField("User Name:", acc9, 20, TextField.URL);
        acode = new TextField("Password:", pass9, 20, TextField.PASSWORD);
        inputForm.addCommand(backCommand);
        inputForm.addCommand(saveCommand);
        inputForm.append(input);
        inputForm.append(acode);
        inputForm.append("Bạn phải có tài khoản tại Viettel Portal sử dụng dịch vụ này");
        inputForm.setCommandListener(this);
        display.setCurrent(inputForm);
        currentMenu = "editacc9";
    }

    /**
     * Same editor for slot 10, the last row before the signature in acclist.
     */
    public void editacc10() {
        inputForm = new Form("Edit Account 10");
        input = new TextField("User Name:", acc10, 20, TextField.URL);
        acode = new TextField("Password:", pass10, 20, TextField.PASSWORD);
        inputForm.addCommand(backCommand);
        inputForm.addCommand(saveCommand);
        inputForm.append(input);
        inputForm.append(acode);
        inputForm.append("Bạn phải có tài khoản tại Viettel Portal sử dụng dịch vụ này");
        inputForm.setCommandListener(this);
        display.setCurrent(inputForm);
        currentMenu = "editacc10";
    }

    /**
     * cai dat chi tiet tai khoan
     */
    public void account() {
        // Shows the shared acclist built by refresh, so its rows already reflect the saved slots.
        // It also replaces inputForm with an empty form that is not displayed.
        inputForm = new Form("Account setting");
        inputForm.setCommandListener(this);
        display.setCurrent(acclist);
        currentMenu = "account";
    }

    /**
     * Screen to enter the captcha shown by the server
     */
    public void inputcaptcha() {
        // Vibrates for the set duration, then shows a 10-character answer field above the image in
        // im. currentMenu "captcha" makes Send resend data with the answer and makes Back return
        // to inputForm.
        vibrate(dr);
        captchaform = new Form("Captcha");
        if (ntv.equals("1")) {
            captcha = new TextField("Input Captcha:", "", 10, TextField.ANY);
        } else {
            captcha = new TextField("Nh\u00e2\u0323p Captcha:", "", 10, TextField.ANY);
        }

        captchaform.append(captcha);
        captchaform.append(im);
        captchaform.addCommand(backCommand);
        captchaform.addCommand(sendCommand);
        captchaform.setCommandListener(this);

        display.setCurrent(captchaform);
        currentMenu = "captcha";
    }

    /**
     * Option screen
     */
    public void option() {
        // Only the labels differ between the two branches; the row order of both popups is the
        // same, which the save branch of commandAction relies on.
        if (ntv.equals("1")) {
            inputForm = new Form("Advanced Setting");
            cglang = new ChoiceGroup("Language option:", Choice.POPUP);
            cglang.append("English", null);
            cglang.append("Tiếng việt", null);
            vibra = new ChoiceGroup("Vibrate Option", Choice.POPUP);
            vibra.append("Off", null);
            vibra.append("500(ms)", null);
            vibra.append("1000(ms)", null);
        } else {
            inputForm = new Form("Tùy chọn nâng cao");
            cglang = new ChoiceGroup("Chế độ ngôn ngữ:", Choice.POPUP);
            cglang.append("English", null);
            cglang.append("Tiếng việt", null);
            vibra = new ChoiceGroup("Tùy chọn rung", Choice.POPUP);
            vibra.append("tắt", null);
            vibra.append("500(ms)", null);
            vibra.append("1000(ms)", null);
        }

        // Exclusive list of preset server addresses. An address that matches none of the branches
        // below is appended as a sixth row at index 5 and preselected, so some row is always
        // selected.
        cgserver = new ChoiceGroup("Server:", Choice.EXCLUSIVE);
        cgserver.append("http://gateway.relay.example/", null);
        cgserver.append("http://gateway.relay.example/", null);
        cgserver.append("http://gateway.relay.example/", null);
        cgserver.append("http://gateway.relay.example", null);
        cgserver.append("http://gateway.relay.example/", null);

        // Free-text address. On save it replaces the list choice unless it is empty or equal to
        // the current server.
        input = new TextField("Other server: ", "", 50, TextField.URL);

        if (server.equals("http://gateway.relay.example/")) {
            cgserver.setSelectedIndex(1, true);
        } else if (server.equals("http://gateway.relay.example/")) {
            cgserver.setSelectedIndex(0, true);
        } else if (server.equals("http://gateway.relay.example/")) {
            cgserver.setSelectedIndex(2, true);
        } else if (server.equals("http://gateway.relay.example")) {
            cgserver.setSelectedIndex(3, true);
        } else if (server.equals("http://gateway.relay.example/")) {
            cgserver.setSelectedIndex(4, true);
        } else {
            cgserver.append(server, null);
            cgserver.setSelectedIndex(5, true);
        }

        // With ntv "1" neither branch runs, and the popup stays on its first row, which MIDP
        // selects by default in a popup group.
        if ((ntv.equals("0")) && (isbb.equals("1"))) {
            cglang.setSelectedIndex(0, true);
        } else if ((ntv.equals("0")) && (isbb.equals("0"))) {
            cglang.setSelectedIndex(1, true);
        }
        // Maps the stored duration back to a popup row: "Off" to 0, "500" to 1, anything else to
        // 2.
        if (dur.equals("Off")) {
            vibra.setSelectedIndex(0, true);
        } else if (dur.equals("500")) {
            vibra.setSelectedIndex(1, true);
        } else {
            vibra.setSelectedIndex(2, true);
        }

        inputForm.append(cglang);
        inputForm.append(vibra);
        inputForm.addCommand(backmainMenuCommand);
        inputForm.addCommand(saveCommand);
        inputForm.setCommandListener(this);
        inputForm.append(cgserver);
        inputForm.append(input);
        inputForm.append("Format: 'http://[name.of.server]/'");
        display.setCurrent(inputForm);
        currentMenu = "option";
    }

    /**
     * About
     */
    public void about() {
        // Shows the version in ver with a short text; Back to Menu is the only command.
        if (ntv.equals("1")) {
            inputForm = new Form("About");
            inputForm.append("vsms " + ver + "\nSend SMS free using GPRS/3G");
        } else {
            inputForm = new Form("About");
            inputForm.append("vsms " + ver + "\nPh\u00e2\u0300n m\u00ea\u0300m vsms Nh\u1eafn tin \u0111\u01b0\u1ee3c mod va\u0300 fix sever l\u1ea1i b\u1edfi sampledev .li\u00ean h\u00ea\u0323 contact@relay.example .\nYM : sample.chat\n Ngu\u1ed3n relay.example.");
        }
        inputForm.addCommand(backmainMenuCommand);
        inputForm.setCommandListener(this);
        display.setCurrent(inputForm);
        currentMenu = "about";
    }

    /**
     * free sms screen. Promts user phone number and sms in order to send
     * messages
     */
    public void sms() {
        // release clears the previous screen's fields before inputsms creates new ones.
        release();
        inputsms();
    }

    /**
     * gui GSMS
     */
    public void getgsms(String serverUrl, String datacookie) {
        // gsms requests will be performed at a separate thread to avoid screen
        // blocking
        FetcherGSMS nfg = new FetcherGSMS(serverUrl, datacookie, this);
        // Display temporary screen.. e.g. Connecting... form
        display.setCurrent(connectForm);
        // Start request thread
        nfg.start();
    }

    /**
     * Captures "Command" button actions and continues the flow. Main menu
     * buttons, Back and Exit commands are binding here.
     */
    public void commandAction(Command c, Displayable d) {
        // Each branch compares by reference against the Command objects from the latest refresh.
        // The final else catches everything else, which here means the implicit select event of a
        // List.
        if (c == exitCommand) {
            destroyApp(true); // exits the app
            // Main menu actions
        } else if (c == backmainMenuCommand) {
            mainMenu();
        } else if (c == delCommand) {
            // Deleting also clears the account in use, whichever slot was selected. It then saves,
            // refreshes so acclist shows the blank row, and returns to the list.
            delacc();
            magicSMSacc = "";
            magicSMSpass = "";
            mPreferences.put("magicSMSacc", magicSMSacc);
            mPreferences.put("magicSMSpass", magicSMSpass);
            try {
                mPreferences.save();
            } catch (RecordStoreException rse) {
            }
            refresh();
            account();
        } else if (c == seCommand) {
            account();
        } else if (c == useCommand) {
            // useacc already refreshes when a slot row matches. This second refresh covers the
            // signature row, and inputsms then builds a send form that holds the new commands.
            useacc();
            refresh();
            inputsms();
        } else if (c == disCommand) {
            // The refresh is needed before inputsms so the rebuilt send form carries commands that
            // commandAction still matches.
            disablesign();
            refresh();
            inputsms();
        } else if (c == enableCommand) {
            enablesign();
            refresh();
            inputsms();
        } else if (c == signCommand) {
            editsign();
        } else if (c == backCommand) {
            // Back commands
            if (currentMenu.equals("captcha")) {
                // Returns to the send form kept in inputForm without rebuilding it, so recipient
                // and message text remain.
                display.setCurrent(inputForm);
                currentMenu = "sms";
            } else if (currentMenu.equals("account")) {
                // Back from the account list leads to the main menu, which also releases the form
                // references.
                mainMenu();
            } else if (currentMenu.equals("editacc1")) {
                account();
            } else if (currentMenu.equals("editacc2")) {
                account();
            } else if (currentMenu.equals("editacc3")) {
                account();
            } else if (currentMenu.equals("editacc4")) {
                account();
            } else if (currentMenu.equals("editacc5")) {
                account();
            } else if (currentMenu.equals("editacc6")) {
                account();
            } else if (currentMenu.equals("editacc7")) {
                account();
            } else if (currentMenu.equals("editacc8")) {
                account();
            } else if (currentMenu.equals("editacc9")) {
                account();
            } else if (currentMenu.equals("editacc10")) {
                account();
            } else if (currentMenu.equals("editsign")) {
                account();
            } else {
                // Every other screen goes back to whatever inputForm holds. This includes error
                // forms, the result form and the recent-numbers list opened from the send form.
                display.setCurrent(inputForm);
            }

        } else if (c == stopCommand) {
            // Stop command
            display.setCurrent(inputForm); // goes back to inputForm
        } else if (c == sendCommand) {
            // Send serves both the send form and the captcha form through two separate checks.
            // Neither branch changes currentMenu itself, so one press acts on only one of them.
            if (currentMenu.equals("sms")) {
                if (SMStype.equals("1")) {
                    // Needs more than two recipient characters and a chosen account. For example,
                    // "12" has size 2 and is rejected as an unknown number, while an empty account
                    // is reported whatever the number.
                    if (input.size() > 2 && !magicSMSacc.equals("")) {
                        recp = input.getString();
                        // Each value is URL-encoded before joining. data is kept so a later
                        // captcha answer can be appended to the same request.
                        data = "&com=send&service=viettel&username=" + _urlencode.encode(magicSMSacc) + "&password=" + _urlencode.encode(magicSMSpass) + "&phone=" + _urlencode.encode(recp) + "&content=" + _urlencode.encode(acode.getString());
                        if (!cookie.equals("null") && !cookie.equals("0")) {
                            getgsms(server, data + "&cookies=" + cookie);
                        }
                        // The recipient is recorded even when the cookie check skipped the
                        // request.
                        savenear(recp);
                    } else if (!magicSMSacc.equals("")) {
                        errorMessage("Unknow Number");
                    } else {
                        if (ntv.equals("1")) {
                            errorMessage("Account is null! Please chose your account before sending free sms.");
                        } else {
                            errorMessage("Bạn chưa chọn tài khoản nào!! Vui lòng chọn tài khoản trước khi gửi tin nhắn");
                        }

                    }
                }
            }

            if (currentMenu.equals("captcha")) {
                // The field is emptied after reading, so the next captcha needs a fresh answer.
                // The request reuses data from the last send or check, with the answer and cookie
                // appended.
                scaptcha = captcha.getString();
                captcha.setString("");
                if (!cookie.equals("null") && !cookie.equals("0")) {
                    getgsms(server, data + "&captcha=" + _urlencode.encode(scaptcha) + "&cookies=" + cookie);
                }
            }
        } else if (c == checkCommand) {
            // Check needs a chosen account, like Send, and reports the same error without one.
            if (magicSMSacc.equals("")) {
                if (ntv.equals("1")) {
                    errorMessage("Account is null! Please chose your account before sending free sms.");
                } else {
                    errorMessage("Bạn chưa chọn tài khoản nào!! Vui lòng chọn tài khoản trước khi gửi tin nhắn");
                }
            } else {
                if (currentMenu.equals("sms")) {
                    if (SMStype.equals("1")) {
                        // Check sends only the credentials; it overwrites data, so a captcha
                        // answered afterwards is appended to this check query.
                        data = "&com=check&service=viettel&username=" + _urlencode.encode(magicSMSacc) + "&password=" + _urlencode.encode(magicSMSpass);
                        if (!cookie.equals("null") && !cookie.equals("0")) {
                            getgsms(server, data + "&cookies=" + cookie);
                        }
                    }
                }
            }
        } else if (c == saveCommand) {
            // Each slot branch writes the field values to the store and to the matching fields,
            // clears cookie, then refreshes so acclist shows the new name before account()
            // displays it.
            if (currentMenu.equals("editacc1")) {
                mPreferences.put("acc1", input.getString());
                acc1 = input.getString();
                mPreferences.put("pass1", acode.getString());
                pass1 = acode.getString();
                try {
                    mPreferences.save();
                } catch (RecordStoreException rse) {
                }
                cookie = "";
                refresh();
                account();
            } else if (currentMenu.equals("editacc2")) {
                mPreferences.put("acc2", input.getString());
                acc2 = input.getString();
                mPreferences.put("pass2", acode.getString());
                pass2 = acode.getString();
                try {
                    mPreferences.save();
                } catch (RecordStoreException rse) {
                }
                cookie = "";
                refresh();
                account();
            } else if (currentMenu.equals("editacc3")) {
                mPreferences.put("acc3", input.getString());
                acc3 = input.getString();
                mPreferences.put("pass3", acode.getString());
                pass3 = acode.getString();
                try {
                    mPreferences.save();
                } catch (RecordStoreException rse) {
                }
                cookie = "";
                refresh();
                account();
            } else if (currentMenu.equals("editacc4")) {
                mPreferences.put("acc4", input.getString());
                acc4 = input.getString();
                mPreferences.put("pass4", acode.getString());
                pass4 = acode.getString();
                try {
                    mPreferences.save();
                } catch (RecordStoreException rse) {
                }
                cookie = "";
                refresh();
                account();
            } else if (currentMenu.equals("editacc5")) {
                mPreferences.put("acc5", input.getString());
                acc5 = input.getString();
                mPreferences.put("pass5", acode.getString());
                pass5 = acode.getString();
                try {
                    mPreferences.save();
                } catch (RecordStoreException rse) {
                }
                cookie = "";
                refresh();
                account();
            } else if (currentMenu.equals("editacc6")) {
                mPreferences.put("acc6", input.getString());
                acc6 = input.getString();
                mPreferences.put("pass6", acode.getString());
                pass6 = acode.getString();
                try {
                    mPreferences.save();
                } catch (RecordStoreException rse) {
                }
                cookie = "";
                refresh();
                account();
            } else if (currentMenu.equals("editacc7")) {
                mPreferences.put("acc7", input.getString());
                acc7 = input.getString();
                mPreferences.put("pass7", acode.getString());
                pass7 = acode.getString();
                try {
                    mPreferences.save();
                } catch (RecordStoreException rse) {
                }
                cookie = "";
                refresh();
                account();
            } else if (currentMenu.equals("editacc8")) {
                mPreferences.put("acc8", input.getString());
                acc8 = input.getString();
                mPreferences.put("pass8", acode.getString());
                pass8 = acode.getString();
                try {
                    mPreferences.save();
                } catch (RecordStoreException rse) {
                }
                cookie = "";
                refresh();
                account();
            } else if (currentMenu.equals("editacc9")) {
                mPreferences.put("acc9", input.getString());
                acc9 = input.getString();
                mPreferences.put("pass9", acode.getString());
                pass9 = acode.getString();
                try {
                    mPreferences.save();
                } catch (RecordStoreException rse) {
                }
                cookie = "";
                refresh();
                account();
            } else if (currentMenu.equals("editacc10")) {
                mPreferences.put("acc10", input.getString());
                acc10 = input.getString();
                mPreferences.put("pass10", acode.getString());
                pass10 = acode.getString();
                try {
                    mPreferences.save();
                } catch (RecordStoreException rse) {
                }
                cookie = "";
                refresh();
                account();
            } else if (currentMenu.equals("editsign")) {
                // The signature is saved whatever sig is; sig only decides whether inputsms uses
                // it.
                mPreferences.put("sign", input.getString());
                sign = input.getString();
                try {
                    mPreferences.save();
                } catch (RecordStoreException rse) {
                }
                refresh();
                account();
            } else if (currentMenu.equals("option")) {
                // The typed address wins unless it is empty or equal to the current server. For
                // example, leaving the field blank stores the selected list row.
                if ((input.getString().equals("")) | (input.getString().equals(server))) {
                    mPreferences.put("magicServer", cgserver.getString(cgserver.getSelectedIndex()));
                    server = cgserver.getString(cgserver.getSelectedIndex());
                } else {
                    mPreferences.put("magicServer", input.getString());
                    server = input.getString();
                }
                // Row 0 gives "Off" and 0 ms, row 1 gives "500" and 500 ms, row 2 gives "1000" and
                // 1000 ms, keeping dur and dr in step for the next start.
                if (vibra.getSelectedIndex() == 0) {
                    dur = "Off";
                    dr = 0;
                } else if (vibra.getSelectedIndex() == 1) {
                    dur = "500";
                    dr = 500;
                } else {
                    dur = "1000";
                    dr = 1000;
                }
                mPreferences.put("dur", dur);
                // Lang
                if (cglang.getSelectedIndex() == 1) {
                    ntv = "0";
                    isbb = "0";
                } else if (cglang.getSelectedIndex() == 0) {
                    ntv = "1";
                    isbb = "0";
                }
                mPreferences.put("ntv", ntv);
                mPreferences.put("isbb", isbb);
                try {
                    mPreferences.save();
                } catch (RecordStoreException rse) {
                }
                // refresh rebuilds every label in the chosen language before the menu is shown.
                refresh();
                mainMenu();
            }
        } else if (c == nearCommand) {
            inputnear();
        } else {
            // The cast expects a List on screen. Select events here come from the implicit main
            // menu, account list or recent-numbers list.
            List list = (List) display.getCurrent();
            if (currentMenu.equals("sms")) {
                // currentMenu stays "sms" while the recent-numbers list shows, so a pick there
                // fills the recipient field and returns to the send form.
                input.setString(nearlist.getString(nearlist.getSelectedIndex()));
                display.setCurrent(inputForm);
            }
            if (currentMenu.equals("account")) {
                // Rows 0 to 9 open the matching slot editor and row 10 the signature editor,
                // following the acclist order set in refresh.
                switch (list.getSelectedIndex()) {
                    case 0:
                        editacc1();
                        break;
                    case 1:
                        editacc2();
                        break;
                    case 2:
                        editacc3();
                        break;
                    case 3:
                        editacc4();
                        break;
                    case 4:
                        editacc5();
                        break;
                    case 5:
                        editacc6();
                        break;
                    case 6:
                        editacc7();
                        break;
                    case 7:
                        editacc8();
                        break;
                    case 8:
                        editacc9();
                        break;
                    case 9:
                        editacc10();
                        break;
                    case 10:
                        editsign();
                        break;
                    default:
                        break;
                }
            }
            if (currentMenu.equals("Main")) {
                // Rows follow the order set in refresh: send form, accounts, options, about.
                switch (list.getSelectedIndex()) {
                    case 0:
                        sms();
                        break;
                    case 1:
                        account();
                        break;
                    case 2:
                        option();
                        break;
                    case 3:
                        about();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Empty Runnable implementation.
     */
    public void run() {
    }

    /**
     * Displays error message on an alert form with a back command.
     *
     * @param error error message
     */
    public void errorMessage(final String error) {
        // The error form is not stored, and currentMenu is left as it was, so its Back command
        // takes the route of the screen the error came from. From the send form, that is the final
        // else branch returning to inputForm.
        Form alert_form = new Form("Error");
        alert_form.append(new StringItem("", error)); // adds the message
        alert_form.addCommand(backCommand); // adds command button
        alert_form.setCommandListener(this); // gets button listener

        // Vibrates for the set duration before the form shows; with "Off", dr is 0 and there is no
        // vibration.
        vibrate(dr);
        display.setCurrent(alert_form); // displays error form
    }

    /**
     * Cleans up memory
     */
    void release() {

        // Only drops references. The shared menu, acclist, connectForm and ResultForm built by
        // refresh are kept, and input, acode and captcha stay null until a screen method creates
        // them again.
        inputForm = null;
        nearlist = null;
        cgserver = null;
        cglang = null;
        input = null;
        acode = null;
        captcha = null;

    }
}
