/*
 * Posts a form-encoded body to a URL over a MIDP HttpConnection and shows the server's reply on
 * the midlet's forms. The constructor appends the midlet's ntv and ver values to the body. run
 * then makes one blocking exchange in two phases: send the body, then read the whole response into
 * midlet.str. It picks the "MagicSMS" value out of that text through getinfo and puts it in
 * messageLabel. The class reads and writes the midlet's labels, forms, display and str directly.
 * Each phase ends by switching to ResultForm only while connectForm is still on screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Lấy thông tin cấn hiển thị
 * 
 */
public class Fetcher implements Runnable {

    /**
     * Passed unchanged to Connector.open.
     */
    private String url;

    private String data;

    private MagicSMS midlet;

    DecomposeUnicode _converter = new DecomposeUnicode();

    getinfo _get = new getinfo();

    public Fetcher(String url, String data, MagicSMS midlet) {
        this.url = url;
        this.midlet = midlet;
        // Values are appended as they are, with no encoding here; for example data "a=1", ntv "1"
        // and ver "2" give the body "a=1&ntv=1&ver=2".
        this.data = data + "&ntv=" + midlet.ntv + "&ver=" + midlet.ver;
    }

    /**
     * Any exception that escapes getinfo is only printed to stderr, so nothing reaches the caller
     * of run; this includes runtime exceptions, since the receive phase catches only IOException.
     */
    public void run() {
        try {
            getinfo();
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
    }

    /**
     * The send phase and the receive phase each have their own try. A send failure returns before
     * getResponseCode is ever called.
     */
    private void getinfo() throws IOException {
        HttpConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        // midlet.ntv must not be null, because equals is called on it here and in every branch
        // below.
        if (midlet.ntv.equals("1")) {
            midlet.messageConnectLabel.setText("Kết nối ...");
        } else {
            midlet.messageConnectLabel
                    .setText("Kết nối với Internet ...");
        }
        // connectForm goes up before the connection opens, so the status texts set below are
        // visible while the call blocks.
        midlet.display.setCurrent(midlet.connectForm);
        try {
            // The send phase catches Exception, so runtime errors from a malformed URL land in the
            // same error path as I/O failures.
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("User-Agent",
                    "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
            conn.setRequestProperty("Accept_Language", "en-US");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            // In MIDP, opening the output stream ends the setup state of the connection, so the
            // method and headers above must be set first.
            os = conn.openOutputStream();
            if (midlet.ntv.equals("1")) {
                midlet.messageConnectLabel.setText("Chờ đợi cho máy chủ" + midlet.server + "...");
            } else {
                midlet.messageConnectLabel.setText("Waitting for "
                        + midlet.server + "...");
            }
            // The display is only reset if connectForm is still current, which leaves the screen
            // alone if the user has moved away.
            if (midlet.connectForm.isShown()) {midlet.display.setCurrent(midlet.connectForm);}
            os.write(data.getBytes());
            os.close();
        } catch (final Exception ex) {
            // Send-phase failure: the error text goes to messageLabel, and the stream and
            // connection are closed quietly before returning.
            ex.printStackTrace();
            if (midlet.ntv.equals("1")) {
                midlet.messageLabel.setText(
                                "Error: Unable connect to server "
                                + midlet.server
                                + "\nWarning: Remeber Server address begin with 'http://'\n"
                                + ex.toString() + ":" + ex.getMessage()
                        );
            } else {
                midlet.messageLabel.setText("Error: MagicSMS can't connect to server "
                                + midlet.server
                                + "Hãy nhớ Server địa chỉ bắt đầu với '\n http://'"
                                + ex.toString() + ":" + ex.getMessage());
            }
            // ResultForm is shown only if the user is still waiting on connectForm.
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
            // Asking for the response code completes the request. Any status other than 200 skips
            // the body and shows the code and reason.
            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                if (midlet.ntv.equals("1")) {
                    midlet.messageConnectLabel.setText("Processing data...");
                } else {
                    midlet.messageConnectLabel.setText("Processing data...");
                }
                if (midlet.connectForm.isShown()) {midlet.display.setCurrent(midlet.connectForm);}
                is = conn.openInputStream();
                // getLength gives -1 when the server sends no content length, and that case
                // selects the byte-by-byte branch below.
                int length = (int) conn.getLength();
                if (length != -1) {
                    byte servletData[] = new byte[length];
                    int offset = 0;
                    int n;
                    // read until the whole body is in or the stream ends
                    while (offset < length && (n = is.read(servletData, offset, length - offset)) != -1) {
                        offset += n;
                    }
                    // The text is decoded as UTF-8 and kept in midlet.str, where the lookup below
                    // reads it.
                    midlet.str = new String(servletData,"UTF-8");
                } else /* Length not available.. */
                {
                    ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
                    int ch;
                    // Bytes are only appended while connectForm is shown.
                    while ((ch = is.read()) != -1) {
                        if (midlet.connectForm.isShown()) {
                            bStrm.write(ch);
                        } else {
                            bStrm.close();}
                    }
                    midlet.str = new String(bStrm.toByteArray(),"UTF-8");
                    bStrm.close();
                }
                // When isbb equals "1", the extracted value is passed through _converter before it
                // is shown; otherwise it is shown as extracted.
                if (midlet.isbb.equals("1")) {
                    midlet.messageLabel.setText(_converter
                            .getUnicodeComposeString(_get.value("MagicSMS",
                                    midlet.str)));
                } else {
                    midlet.messageLabel.setText(_get.value("MagicSMS",
                            midlet.str));
                }
            } else {
                if (midlet.ntv.equals("1")) {
                    midlet.messageLabel.setText("Error: "
                            + conn.getResponseCode() + "\nLy do:"
                            + conn.getResponseMessage());
                } else {
                    midlet.messageLabel.setText("Error: "
                            + conn.getResponseCode() + "\nEx:"
                            + conn.getResponseMessage());
                }

            }
            // Reached after both the 200 and the non-200 branch.
            if (midlet.connectForm.isShown()) {midlet.display.setCurrent(midlet.ResultForm);}

        } catch (final IOException ex) {
            // Receive-phase I/O failure: the error text is set and ResultForm is shown if still
            // relevant. The finally block below still closes the stream and the connection.
            ex.printStackTrace();
            if (midlet.ntv.equals("1")) {
                midlet.messageLabel.setText("Unable connect to server " + midlet.server + "\nError: Out of memory. Please restart app\n" + ex.toString() + ":" + ex.getMessage());
            } else {
                midlet.messageLabel.setText("Khong ket noi duoc den server "
                                + midlet.server
                                + "\nLy do: May cua ban het bo nho\nHay khoi dong lai chuong trinh\n"
                                + ex.toString() + ":" + ex.getMessage()
                        );
            }
            if (midlet.connectForm.isShown()) {midlet.display.setCurrent(midlet.ResultForm);}
            return;
        } finally {
            // The finally block runs after the early return as well, so the input stream and
            // connection are closed on every path out of the receive phase.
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

}
