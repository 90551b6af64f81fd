/*
 * Each test boots a fresh MagicSMS in MicroEmulator's headless mode, with an SmsGateway HTTP
 * server on a free loopback port. The helpers press a command or choose a list entry, then wait
 * until the expected screen is current, so each step acts on the screen the previous one produced.
 * Results are checked on the app's fields, on records reread from the "preferences" store, and on
 * the SMS lines the gateway prints into delivered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Supplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless phone and works it as a user would, against the
 * gateway stand-in.
 */
public class MagicSMSTest {

    /**
     * The gateway prints each delivered SMS here through an auto-flushing UTF-8 PrintStream, so
     * tests read it back with toString("UTF-8").
     */
    final ByteArrayOutputStream delivered = new ByteArrayOutputStream();
    SmsGateway gateway;
    String gatewayUrl;
    MagicSMS app;
    /**
     * The screen that was current when the last command fired; await refuses to return it.
     */
    Displayable pressedOn;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; alice has a quota of 3 and bob gets the default
        // 5.
        gateway = new SmsGateway(0, new String[] {"alice:secret:3", "bob:pw"},
                new PrintStream(delivered, true, "UTF-8"));
        // The URL is built from the port actually bound, which the tests then set as the app's
        // server.
        gatewayUrl = "http://127.0.0.1:" + gateway.server.getAddress().getPort() + "/";
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MagicSMS"});
        // MIDletBridge gives back the instance Headless just started, so tests can reach its
        // screens and commands.
        app = (MagicSMS) MIDletBridge.getCurrentMIDlet();
        gateway.server.removeContext("/");
        // Replaces the handler registered by the SmsGateway constructor with one that waits in
        // untilConnecting before answering.
        gateway.server.createContext("/", exchange -> {
            untilConnecting();
            gateway.handle(exchange);
        });
    }

    /**
     * The phone shows its connect screen later than it asks to, and a reply that comes first finds
     * it hidden; a real network is never that quick, so the test's replies wait for the screen.
     */
    void untilConnecting() {
        // 200 tries of 50 ms bound the wait to about ten seconds; if connectForm never shows, the
        // reply is sent anyway.
        for (int i = 0; i < 200 && !app.connectForm.isShown(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @After
    public void stopGateway() {
        // Stopping with no delay frees the port before the next test starts another gateway.
        gateway.server.stop(0);
    }

    /** Waits for the phone to show the screen, which is never the one a command was pressed on. */
    Displayable await(Supplier<Displayable> screen) throws InterruptedException {
        // Keeps polling while the supplier gives null, gives the screen pressed on, or gives one
        // that is not current. The wait is capped at about ten seconds, after which the asserts
        // fail the test. Waiting for app.inputForm right after pressing on app.inputForm only
        // passes once the field names a different Form object.
        for (int i = 0; i < 200 && (screen.get() == null || screen.get() == pressedOn
                || app.display.getCurrent() != screen.get()); i++) {
            Thread.sleep(50);
        }
        assertNotSame(pressedOn, screen.get());
        assertSame(screen.get(), app.display.getCurrent());
        // Cleared so a later await with no press in between can return any screen, including this
        // one.
        pressedOn = null;
        return screen.get();
    }

    void press(Command c) {
        // The command is sent straight to commandAction on the test thread, as a soft key would
        // send it.
        pressedOn = app.display.getCurrent();
        app.commandAction(c, pressedOn);
    }

    void choose(Supplier<Displayable> list, int index) throws InterruptedException {
        List l = (List) await(list);
        // Selecting and then sending SELECT_COMMAND mimics a user highlighting an entry and
        // pressing select on an implicit list.
        l.setSelectedIndex(index, true);
        pressedOn = l;
        app.commandAction(List.SELECT_COMMAND, l);
    }

    Displayable accountList() {
        // The main menu is a List too; checking currentMenu is "account" keeps it from matching.
        return app.display.getCurrent() instanceof List && "account".equals(app.currentMenu) ? app.display.getCurrent() : null;
    }

    List accounts() throws InterruptedException {
        return (List) await(this::accountList);
    }

    SplashScreen splash() throws InterruptedException {
        return (SplashScreen) await(() -> app.display.getCurrent() instanceof SplashScreen ? app.display.getCurrent() : null);
    }

    void skipSplash() throws InterruptedException {
        // Any key dismisses the splash before its timer does, so tests need not wait two seconds.
        splash().keyPressed(0);
        await(() -> app.menu);
    }

    void editAccount(int slot, String user, String password) throws InterruptedException {
        choose(this::accountList, slot);
        await(() -> app.inputForm);
        // The account form reuses input for the user name and acode for the password.
        app.input.setString(user);
        app.acode.setString(password);
        press(app.saveCommand);
    }

    /** From the main menu: Accounts, the slots given as user, password pairs, then Use Account on the first. */
    void useAccounts(String... pairs) throws InterruptedException {
        // Index 1 of the main menu is Accounts.
        choose(() -> app.menu, 1);
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs fill slots in order: ("alice","secret","bob","pw") writes slot 0 then slot 1.
            editAccount(i / 2, pairs[i], pairs[i + 1]);
        }
        // The entry is only highlighted, not selected; useCommand acts on whichever entry is
        // highlighted.
        accounts().setSelectedIndex(0, true);
        press(app.useCommand);
        await(() -> app.inputForm);
    }

    void option(int language, int vibrate, String otherServer) throws InterruptedException {
        // Index 2 is Option. Choice item 0 sets the language and item 1 the vibrate setting; input
        // holds the server URL.
        choose(() -> app.menu, 2);
        Form form = (Form) await(() -> app.inputForm);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(language, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(vibrate, true);
        app.input.setString(otherServer);
        press(app.saveCommand);
        await(() -> app.menu);
    }

    /** The SMS form of a user with an account and the stand-in as server. */
    void smsForm() throws InterruptedException {
        skipSplash();
        // The server is set before the account is used, so the SMS form's requests reach the
        // gateway.
        option(0, 0, gatewayUrl);
        useAccounts("alice", "secret");
    }

    /** Presses c on the SMS form, answers the captcha where the gateway asks for one, and returns the result. */
    String request(Command c) throws InterruptedException {
        press(c);
        // A send or check without a signed-in cookie gets the captcha form; one with such a cookie
        // goes straight to the result.
        Displayable shown = await(() -> app.display.getCurrent() == app.captchaform || app.display.getCurrent() == app.ResultForm
                ? app.display.getCurrent() : null);
        if (shown == app.captchaform) {
            // The test reads the code the gateway stored under the app's cookie, as a user would
            // read it from the image.
            app.captcha.setString(gateway.challenges.get(app.cookie));
            press(app.sendCommand);
            await(() -> app.ResultForm);
        }
        return app.messageLabel.getText();
    }

    void send(String phone, String text) throws InterruptedException {
        // On the SMS form, input holds the recipient and acode the message text.
        app.input.setString(phone);
        app.acode.setString(text);
        request(app.sendCommand);
        press(app.backCommand);
        await(() -> app.inputForm);
    }

    String error() throws InterruptedException {
        // Error screens are matched by the title "Error", and the message is their first item.
        Form form = (Form) await(() -> app.display.getCurrent() instanceof Form
                && "Error".equals(app.display.getCurrent().getTitle()) ? app.display.getCurrent() : null);
        return ((StringItem) form.get(0)).getText();
    }

    @Test
    public void startShowsSplashThenMainMenu() throws Exception {
        assertNotNull(splash());
        List menu = (List) await(() -> app.menu);
        assertEquals(4, menu.size());
        assertEquals("vsms", menu.getString(0));
        assertEquals("Accounts", menu.getString(1));
        assertEquals("Option", menu.getString(2));
        assertEquals("About", menu.getString(3));
    }

    @Test
    public void editedAccountsAreListedAndStored() throws Exception {
        skipSplash();
        choose(() -> app.menu, 1);
        editAccount(0, "alice", "secret");
        // A non-ASCII user name checks that accounts survive the UTF-8 round trip through the
        // record store.
        editAccount(1, "bùi", "pw");
        assertEquals("alice", accounts().getString(0));
        assertEquals("bùi", accounts().getString(1));
        // A new Preferences reloads the records the app saved; slot 0 maps to acc1 and pass1, slot
        // 1 to acc2 and pass2.
        Preferences stored = new Preferences("preferences");
        assertEquals("alice", stored.get("acc1"));
        assertEquals("secret", stored.get("pass1"));
        assertEquals("bùi", stored.get("acc2"));
        assertEquals("pw", stored.get("pass2"));
    }

    @Test
    public void deletedAccountLeavesEmptySlotAndNoCurrentAccount() throws Exception {
        skipSplash();
        useAccounts("alice", "secret");
        // From the SMS form, seCommand leads back to the account list.
        press(app.seCommand);
        accounts().setSelectedIndex(0, true);
        press(app.delCommand);
        // Deleting blanks the slot rather than removing it, and also clears the current account
        // and its stored keys.
        assertEquals("", accounts().getString(0));
        assertEquals("", app.magicSMSacc);
        Preferences stored = new Preferences("preferences");
        assertEquals("", stored.get("acc1"));
        assertEquals("", stored.get("pass1"));
        assertEquals("", stored.get("magicSMSacc"));
        assertEquals("", stored.get("magicSMSpass"));
    }

    @Test
    public void usedAccountIsCurrentOnSmsForm() throws Exception {
        skipSplash();
        useAccounts("alice", "secret", "bob", "pw");
        assertEquals("alice", app.curAcc.getText());
    }

    @Test
    public void signatureStartsSmsTextWhileEnabled() throws Exception {
        skipSplash();
        choose(() -> app.menu, 1);
        // Slot 10 of the account list holds the signature, so only input is filled before saving.
        choose(this::accountList, 10);
        await(() -> app.inputForm);
        app.input.setString("Chào");
        press(app.saveCommand);
        assertEquals("Chào", accounts().getString(10));
        press(app.backCommand);
        choose(() -> app.menu, 0);
        await(() -> app.inputForm);
        press(app.enableCommand);
        await(() -> app.inputForm);
        // Enabling puts a newline and the signature into the text field; disabling empties it.
        assertEquals("\nChào", app.acode.getString());
        press(app.disCommand);
        await(() -> app.inputForm);
        assertEquals("", app.acode.getString());
    }

    @Test
    public void sendAsksCaptchaOnceThenDelivers() throws Exception {
        smsForm();
        app.input.setString("0901234567");
        app.acode.setString("Chào bạn & cả nhà");
        press(app.sendCommand);
        await(() -> app.captchaform);
        assertNotNull(app.im);
        String firstCookie = app.cookie;
        // A wrong answer takes the challenge away and gets a fresh one under a new cookie, so the
        // captcha form comes back with a different cookie.
        app.captcha.setString("wrong");
        press(app.sendCommand);
        await(() -> app.captchaform);
        assertNotEquals(firstCookie, app.cookie);
        app.captcha.setString(gateway.challenges.get(app.cookie));
        press(app.sendCommand);
        await(() -> app.ResultForm);
        // alice's quota drops from 3 to 2, and the app joins the quota and info fields into this
        // text.
        String result = "\nYou have 2 free\nInformation: Sent to 0901234567: Chào bạn & cả nhà";
        assertEquals(result, app.messageLabel.getText());
        assertEquals(result, app.statusLabel.getText());
        assertTrue(delivered.toString("UTF-8").contains("SMS from alice to 0901234567: Chào bạn & cả nhà"));
        Preferences stored = new Preferences("preferences");
        assertEquals(result, stored.get("magicSMSlaststatus"));
        assertEquals(app.cookie, stored.get("lastcookie"));

        press(app.backCommand);
        await(() -> app.inputForm);
        // The stored cookie is now a signed-in session, so this send skips the captcha and the
        // quota falls to 1.
        press(app.sendCommand);
        await(() -> app.ResultForm);
        assertTrue(app.messageLabel.getText().startsWith("\nYou have 1 free"));
    }

    @Test
    public void sendErrors() throws Exception {
        smsForm();
        // A two-digit number is rejected before any request is made.
        app.input.setString("12");
        press(app.sendCommand);
        assertEquals("Unknow Number", error());
        press(app.backCommand);
        await(() -> app.inputForm);
        press(app.backmainMenuCommand);

        // Any path other than / gets 404 "Not Found" from the gateway, which the app shows as
        // status and body.
        option(0, 0, gatewayUrl + "nowhere");
        choose(() -> app.menu, 0);
        await(() -> app.inputForm);
        app.input.setString("0901234567");
        press(app.sendCommand);
        await(() -> app.ResultForm);
        assertEquals("Error: 404\nEx:Not Found", app.messageLabel.getText());
    }

    @Test
    public void checkShowsQuotaOrAsksForAccount() throws Exception {
        skipSplash();
        choose(() -> app.menu, 0);
        await(() -> app.inputForm);
        // With no account in use, check stops with an error screen instead of contacting the
        // server.
        press(app.checkCommand);
        assertTrue(error().startsWith("Account is null!"));
        press(app.backmainMenuCommand);
        option(0, 0, gatewayUrl);
        useAccounts("bob", "pw");
        // bob starts with 5, and check reports the quota without using any of it.
        assertEquals("\nYou have 5 free\nInformation: Account bob", request(app.checkCommand));
    }

    @Test
    public void usedNumbersNewestFirstFillRecipient() throws Exception {
        smsForm();
        send("0901111111", "one");
        send("0902222222", "two");
        // After two sends, nearCommand lists the numbers with the most recent first; choosing
        // entry 1 puts the older one back into input.
        press(app.nearCommand);
        List numbers = (List) await(() -> app.display.getCurrent() instanceof List ? app.display.getCurrent() : null);
        assertEquals(2, numbers.size());
        assertEquals("0902222222", numbers.getString(0));
        assertEquals("0901111111", numbers.getString(1));
        choose(() -> numbers, 1);
        await(() -> app.inputForm);
        assertEquals("0901111111", app.input.getString());
    }

    @Test
    public void optionsAreStoredAndMenuComesBackInVietnamese() throws Exception {
        skipSplash();
        // Language index 1 turns the labels Vietnamese; the stored values for these choices are
        // ntv "0" and dur "1000".
        option(1, 2, gatewayUrl);
        assertEquals("tài khoản", app.menu.getString(1));
        assertEquals("kiểm tra tài khoản", app.checkCommand.getLabel());
        Preferences stored = new Preferences("preferences");
        assertEquals("0", stored.get("ntv"));
        assertEquals("1000", stored.get("dur"));
        assertEquals(gatewayUrl, stored.get("magicServer"));
        assertEquals(gatewayUrl, app.server);
    }

    @Test
    public void aboutShowsVersionAndGoesBack() throws Exception {
        skipSplash();
        choose(() -> app.menu, 3);
        Form about = (Form) await(() -> app.inputForm);
        assertTrue(((StringItem) about.get(0)).getText().startsWith("vsms 20100430"));
        press(app.backmainMenuCommand);
        await(() -> app.menu);
    }

    @Test
    public void exitDestroysMidlet() throws Exception {
        skipSplash();
        press(app.exitCommand);
        // Exiting destroys the MIDlet, so the bridge no longer hands back this instance.
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void fetcherShowsReplyComposedOnIsbbPhones() throws Exception {
        smsForm();
        send("0901234567", "hi");
        // The cookie from the earlier send is already signed in as alice, so these requests get no
        // captcha.
        String session = "&service=viettel&username=alice&password=secret&cookies=" + app.cookie;
        new Thread(new Fetcher(app.server, "&com=check" + session, app)).start();
        await(() -> app.ResultForm);
        assertEquals("Account alice", app.messageLabel.getText());

        // The reply echoes a followed by combining dot below, yet the expected label holds the
        // single letter ạ, so with isbb "1" the shown text comes out composed.
        app.isbb = "1";
        // ResultForm is still current from the first fetch; moving away first makes the next await
        // wait for the new result.
        app.display.setCurrent(app.inputForm);
        await(() -> app.inputForm);
        new Thread(new Fetcher(app.server, "&com=send&phone=0901234567&content="
                + app._urlencode.encode("Chào ba\u0323n") + session, app)).start();
        await(() -> app.ResultForm);
        assertEquals("Sent to 0901234567: Chào bạn", app.messageLabel.getText());
    }

    @Test
    public void fetcherReportsDroppedConnectionInEnglish() throws Exception {
        skipSplash();
        // A loopback socket with backlog 5 accepts each connection and closes it once connectForm
        // is shown, so the Fetcher sees the connection dropped.
        try (java.net.ServerSocket dropping = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true) {
                    try {
                        java.net.Socket connection = dropping.accept();
                        untilConnecting();
                        connection.close();
                    } catch (java.io.IOException closed) {
                        // Closing the socket at the end of the try makes accept throw, which ends
                        // this thread.
                        return;
                    }
                }
            }).start();
            new Thread(new Fetcher("http://127.0.0.1:" + dropping.getLocalPort() + "/", "&com=check", app)).start();
            await(() -> app.ResultForm);
        }
        // The label is also passed as the assertion message, so a failure prints what was actually
        // shown.
        assertTrue(app.messageLabel.getText(), app.messageLabel.getText().startsWith("Unable connect to server"));
    }
}
