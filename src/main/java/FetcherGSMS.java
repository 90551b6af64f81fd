/*
 * Posts a request to a server and, from the reply, either chains to a captcha download or shows
 * and saves a status. The body gets the midlet's ntv and ver values appended, and start runs
 * getcookie on its own thread. getcookie sends the body, reads the whole reply into midlet.str,
 * and looks up the captcha, cookies, quota and info values through getinfo. If captcha is "true",
 * the cookie is stored on the midlet and getcaptcha starts a FetcherCaptcha. Otherwise the quota
 * and info text goes to messageLabel and statusLabel, and the status and cookie are persisted
 * through midlet.mPreferences. Failures at each stage set an error text and switch to ResultForm
 * if connectForm is still showing.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStoreException;

/**
 * Send gsm : cookie & info
 *
 */
public class FetcherGSMS implements Runnable {

    private String url;

    /**
     * Built only from the quota and info values, so it stays null when the reply has neither.
     */
    private String info;

    /**
     * Holds the first request's body until getcaptcha replaces it with the captcha request body.
     */
    private String datagsms;

    private MagicSMS midlet;

    DecomposeUnicode _converter = new DecomposeUnicode();

    getinfo _get = new getinfo();

    /**
     * Compared through "true".equals, so a reply without a captcha value counts as no captcha.
     */
    private String checkcaptcha;

    /**
     * Null when the reply carries no cookies value.
     */
    private String cookie;

    public FetcherGSMS(String url, String datagsms, MagicSMS midlet) {
        this.url = url;
        this.midlet = midlet;

        // For example datagsms "a=1", ntv "1" and ver "2" give "a=1&ntv=1&ver=2"; no encoding is
        // applied here.
        this.datagsms = datagsms + "&ntv=" + midlet.ntv + "&ver=" + midlet.ver;

    }

    /**
     * Anything thrown from getcookie, including from the chained getcaptcha, is only printed to
     * stderr.
     */
    public void run() {
        try {
            getcookie();
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
    }

    public void start() {
        // Each call creates its own thread, so getcookie never runs on the caller's thread through
        // this path.
        Thread t = new Thread(this);
        try {
            t.start();
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
    }

    /**
     * The send and receive phases have separate try blocks. A send failure returns before any
     * response or lookup is touched.
     */
    private void getcookie() throws IOException {
        HttpConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        if (midlet.ntv.equals("1")) {
            midlet.messageConnectLabel.setText("Kết nối với Internet ...");
        } else {
            midlet.messageConnectLabel
                    .setText("Kết nối với Internet ...");
        }
        // connectForm is put up first, because the later steps only update the screen while it is
        // still current.
        midlet.display.setCurrent(midlet.connectForm);
        try {
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("User-Agent",
                    "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
            conn.setRequestProperty("Accept_Language", "en-US");
            // Set the request method and headers
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            // Opening the output stream ends the connection's setup state, so the headers above
            // must come first.
            os = conn.openOutputStream();
            if (midlet.ntv.equals("1")) {
                midlet.messageConnectLabel.setText("Chờ đợi cho máy chủ" + midlet.server + "...");
            } else {
                midlet.messageConnectLabel.setText("Đang cho\r\n" + midlet.server + "...");
            }
            if (midlet.connectForm.isShown()) {midlet.display.setCurrent(midlet.connectForm);}
            os.write(datagsms.getBytes());
            os.close();
        } catch (final Exception ex) {
            // Send-phase failure: the error text is shown, the stream and connection are closed
            // quietly, and nothing is saved.
            ex.printStackTrace();
            if (midlet.ntv.equals("1")) {
                midlet.messageLabel.setText("Lỗi: MagicSMS không thể kết nối đến máy chủ" +
                        midlet.server + "\n Hãy nhớ Server địa chỉ bắt đầu với '\n http://'" +
                        ex.toString() + ":" + ex.getMessage()
                        );
            } else {
                midlet.messageLabel.setText("Lỗi: MagicSMS không thể kết nối đến máy chủ" +
                        midlet.server +
                        "\n Hãy nhớ Server địa chỉ bắt đầu với '\n http://'" +
                        ex.toString() + ":" + ex.getMessage());
            }
            if (midlet.connectForm.isShown()) {midlet.display.setCurrent(midlet.ResultForm);}
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (IOException e) {
            }
            return;
        }

        try {
            // Only a 200 reply goes on to the lookups. Other statuses show the code and reason,
            // then return, and the finally block still closes the connection.
            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                if (midlet.ntv.equals("1")) {
                    midlet.messageConnectLabel.setText("Xử lý dữ liệu ...");
                } else {
                    midlet.messageConnectLabel.setText("Xử lý dữ liệu ...");
                }
                if (midlet.connectForm.isShown()) {midlet.display.setCurrent(midlet.connectForm);}
                is = conn.openInputStream();
                // -1 means no content length was sent and selects the byte loop.
                int length = (int) conn.getLength();
                if (length != -1) {
                    byte servletData[] = new byte[length];
                    int offset = 0;
                    int n;
                    // read until the whole body is in or the stream ends
                    while (offset < length && (n = is.read(servletData, offset, length - offset)) != -1) {
                        offset += n;
                    }
                    midlet.str = new String(servletData,"UTF-8");

                } else /* Length not available.. */
                {
                    ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
                    int ch;
                    // Bytes are appended only while connectForm is shown.
                    while ((ch = is.read()) != -1) {
                        if (midlet.connectForm.isShown()) {
                            bStrm.write(ch);
                        } else {bStrm.close();}
                    }
                    midlet.str = new String(bStrm.toByteArray(),"UTF-8");
                    bStrm.close();
                }

            } else {
                if (midlet.ntv.equals("1")) {
                    midlet.messageLabel.setText("Error: " +
                            conn.getResponseCode() + "\nEx:" +
                            conn.getResponseMessage());
                } else {
                    midlet.messageLabel.setText("Error: " +
                            conn.getResponseCode() + "\nEx:" +
                            conn.getResponseMessage());
                }
                if (midlet.connectForm.isShown()) {midlet.display.setCurrent(midlet.ResultForm);}
                return;
            }
            // All lookups read midlet.str as set just above, so they only run after a 200 reply.
            checkcaptcha = _get.value("captcha", midlet.str);
            cookie = _get.value("cookies", midlet.str);
            
            if (_get.value("quota", midlet.str) != null) {
                // For example a quota of "5" gives "\nYou have 5 free".
                info = "\nYou have " + _get.value("quota", midlet.str) + " free";
            }
            if (_get.value("info", midlet.str) != null) {
                // A null info is treated as empty. With quota "5" and info "ok" the text becomes
                // "\nYou have 5 free\nInformation: ok"; with no quota it is just "\nInformation:
                // ok".
                info = (info == null ? "" : info) + "\nInformation: " + _get.value("info", midlet.str);
            }

            if ("true".equals(checkcaptcha)) {
                // The cookie is stored before getcaptcha because getcaptcha builds its body from
                // midlet.cookie, not from this field.
                midlet.cookie = cookie;
                getcaptcha();
            } else {
                // Display, status and saving happen only if the user is still on connectForm;
                // otherwise the reply stays only in midlet.str.
                if (midlet.connectForm.isShown()) {
                    midlet.messageLabel.setText(info);

                    midlet.display.setCurrent(midlet.ResultForm);
                    // The saved status is read back from the label, so it matches what is shown.
                    midlet.magicSMSlaststatus = midlet.messageLabel.getText();
                    midlet.statusLabel.setText(midlet.messageLabel.getText());
                    midlet.mPreferences.put("magicSMSlaststatus",
                            midlet.magicSMSlaststatus);
                    // A reply that carries a cookie replaces the one kept from earlier requests.
                    if (cookie != null) {midlet.cookie = cookie;}
                    // Stores midlet.cookie, which is either the new cookie or the one kept from
                    // before when the reply had none.
                    midlet.mPreferences.put("lastcookie", midlet.cookie);
                    try {
                        // A RecordStoreException from save is ignored, so the screen shows the
                        // status even when persisting fails.
                        midlet.mPreferences.save();
                    } catch (RecordStoreException rse) {}

                }
            }
        } catch (final IOException ex) {
            // Receive-phase I/O failure: the error text is set and ResultForm is shown, and
            // nothing is saved.
            ex.printStackTrace();
            if (midlet.ntv.equals("1")) {
                midlet.messageLabel.setText("Unable connect to server " +
                        midlet.server +
                        "\n Hết bộ nhớ. Xin vui lòng khởi động lại ứng dụng \n\r\n" +
                        ex.toString() + ":" + ex.getMessage()
                        );
            } else {
                midlet.messageLabel.setText("Khong ket noi duoc den server " +
                        midlet.server +
                        "\nLy do: May cua ban het bo nho\nHay khoi dong lai chuong trinh\n" +
                        ex.toString() + ":" + ex.getMessage()
                        );
            }
            if (midlet.connectForm.isShown()) {midlet.display.setCurrent(midlet.ResultForm);}
            return;
        } finally {
            // The finally block runs after every return in the receive phase and after getcaptcha
            // has started its thread, so this connection is closed while the captcha download
            // continues.
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (IOException ex) {
            }
            try {
                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Replaces datagsms with a body that has fixed com and service parameters plus the cookie,
     * without ntv or ver. For example, cookie "abc" makes the body end with "&cookies=abc". The
     * request goes to midlet.server, not to this fetcher's url.
     */
    public void getcaptcha() {
        this.datagsms = "&com=captcha&service=viettel&cookies=" + midlet.cookie;
        FetcherCaptcha nfc = new FetcherCaptcha(midlet.server, this.datagsms,
                midlet);

        // nfc.start returns at once; connectForm stays current, so FetcherCaptcha's shown-checks
        // let it reach inputcaptcha.
        midlet.display.setCurrent(midlet.connectForm);
        nfc.start();
    }

}
