/*
 * Downloads image bytes by HTTP POST, decodes them into midlet.im, and then hands control to
 * midlet.inputcaptcha. start runs getimage on a new thread. Like the text fetchers, getimage has a
 * send phase that returns early on failure and a receive phase that reads the whole body. A 200
 * reply that cannot be decoded only sets an error text and leaves midlet.im unchanged.
 * inputcaptcha is still called whenever connectForm is showing, including after a non-200 status.
 * Only I/O failures switch to ResultForm instead.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Lấy image file, set lên form
 * 
 */
public class FetcherCaptcha implements Runnable {

    private String url;

    /**
     * Sent exactly as given; unlike Fetcher, no ntv or ver values are appended.
     */
    private String data;

    private MagicSMS midlet;

    DecomposeUnicode _converter = new DecomposeUnicode();

    public FetcherCaptcha(String url, String data, MagicSMS midlet) {
        this.url = url;
        this.midlet = midlet;
        this.data = data;
    }

    /**
     * Any exception escaping getimage is only printed, so a failed download never reaches the
     * thread's caller.
     */
    public void run() {
        try {
            getimage();
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
    }

    /**
     * Runs getimage on a new thread so the blocking network calls stay off the UI thread.
     */
    public void start() {
        Thread t = new Thread(this);
        try {
            // Each call builds its own thread, so two calls run two downloads that both write
            // midlet.im and the same labels.
            t.start();
        } catch (Exception e) {
            System.err.println("Error: " + e.toString());
        }
    }

    private void getimage() throws IOException {
        HttpConnection conn = null;

        DataInputStream is = null;
        OutputStream os = null;
        if (midlet.ntv.equals("1")) {
            midlet.messageConnectLabel.setText("Kết nối với Internet ...");
        } else {
            midlet.messageConnectLabel
                    .setText("Kết nối với Internet ...");
        }
        // connectForm is shown before opening, so the status texts below appear while the
        // connection blocks.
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

            // Headers must be set before this point, because opening the output stream ends the
            // connection's setup state.
            os = conn.openOutputStream();
            if (midlet.ntv.equals("1")) {
                midlet.messageConnectLabel.setText("đang chờ" + midlet.server
                        + "...");
            } else {
                midlet.messageConnectLabel.setText("đang chờ" + midlet.server
                        + "...");
            }

            // The display is only reset if connectForm is still current.
            if (midlet.connectForm.isShown()) {midlet.display.setCurrent(midlet.connectForm);}
            os.write(data.getBytes());
            os.close();
        } catch (final Exception ex) {
            // Send-phase failure: the error text is shown, quiet closes follow, and the method
            // returns without reading any response.
            ex.printStackTrace();
            if (midlet.ntv.equals("1")) {
                midlet.messageLabel.setText(""
                        + midlet.server
                        + "\n Hãy nhớ Server địa chỉ bắt đầu với '\n http://'"
                        + ex.toString() + ":" + ex.getMessage());
            } else {
                midlet.messageLabel.setText(""
                        + midlet.server
                        + "\n Hãy nhớ Server địa chỉ bắt đầu với '\n http://'"
                        + ex.toString() + ":" + ex.getMessage());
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
            // Calling getResponseCode completes the request; only 200 leads to reading image
            // bytes.
            if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
                if (midlet.ntv.equals("1")) {
                    midlet.messageConnectLabel.setText("Xử lý dữ liệu ...");
                } else {
                    midlet.messageConnectLabel.setText("Xử lý dữ liệu ...");
                }
                if (midlet.connectForm.isShown()) {midlet.display.setCurrent(midlet.connectForm);}
                is = conn.openDataInputStream();
                // getLength gives -1 when no content length is sent, and that case selects the
                // byte loop.
                int length = (int) conn.getLength();
                byte servletData[];
                if (length != -1) {
                    servletData = new byte[length];
                    // readFully blocks until length bytes arrive. If the stream ends early it
                    // throws EOFException, an IOException, which lands in the receive-phase catch
                    // below.
                    is.readFully(servletData);
                } else /* Length not available.. */
                {
                    ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
                    int ch;
                    // With no known length, every byte up to end of stream is collected, and the
                    // array is sized from what was read.
                    while ((ch = is.read()) != -1) {
                        bStrm.write(ch);
                    }
                    servletData = bStrm.toByteArray();
                    bStrm.close();

                }
                try {
                    // createImage throws IllegalArgumentException for bytes it cannot decode.
                    // midlet.im is only replaced on success, so after a failure it keeps whatever
                    // it held before.
                    midlet.im = Image.createImage(servletData, 0,
                            servletData.length);
                } catch (IllegalArgumentException ex) {
                    if (midlet.ntv.equals("1")) {
                        midlet.messageLabel.setText("Error: " + ex.toString());
                    } else {
                        midlet.messageLabel.setText("Error: " + ex.toString());
                    }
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
            // Reached after a good image, a decode error or a non-200 status. inputcaptcha runs in
            // each case as long as the user is still on connectForm.
            if (midlet.connectForm.isShown()) {
            midlet.inputcaptcha();
                }

        } catch (final IOException ex) {
            // Receive-phase I/O failure, including a short read from readFully: the error text is
            // set, and ResultForm is shown instead of calling inputcaptcha.
            ex.printStackTrace();
            if (midlet.ntv.equals("1")) {
                midlet.messageLabel
                        .setText("Không thể kết nối với máy chủ"
                                + midlet.server
                                + "\n \n Xin vui lòng báo cáo của nhà cung cấp"
                                + ex.toString() + ":" + ex.getMessage()
                        );
            } else {
                midlet.messageLabel.setText(""+ midlet.server
                                + "\n \n Xin vui lòng báo cáo của nhà cung cấp"
                                + ex.toString() + ":" + ex.getMessage()
                        );
            }
            if (midlet.connectForm.isShown()) {midlet.display.setCurrent(midlet.ResultForm);}
            return;
        } finally {
            // The finally block also runs after the early return above, so the stream and
            // connection are closed on every exit from the receive phase.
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
