/*
 * Sends form-encoded POST requests to a gateway over HTTPS, and shows or hides loading panels on a
 * given view. The first constructor builds a shared TLS context that trusts one X.509 certificate,
 * read from a system property or the embedded default. callApi goes through callApiWithRetries,
 * which builds a parameter string per function type, posts it, and accepts the reply only if it
 * contains a quoted status key. Any failure or rejected reply flips useBackupServer and retries,
 * so the two URLs alternate until the retry count reaches zero. The static helpers hash and
 * hex-encode request values, and the view helpers swallow any lookup or cast error.
 */
package free.vpn.proxy.unblock.android.easy.app.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Base64;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import free.vpn.proxy.unblock.android.easy.app.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class ApiClient {
    static KeyStore keyStore;
    static TrustManagerFactory trustManagerFactory;
    /**
     * These three are static, so the first successful constructor builds them and every later
     * instance reuses them. If that setup threw, sslContext stays null, the next constructor tries
     * again, and callApiWithRetries fails at getSocketFactory and goes down its retry path.
     */
    static SSLContext sslContext;
    /**
     * Delegates to the platform default verifier, so the hostname must still match the server
     * certificate even though trust comes only from the custom store.
     */
    static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
    /**
     * Upper-case digits; md5 lower-cases toHex's output afterwards.
     */
    protected static final char[] HEX_CHARS = { '0' , '1' , '2' , '3' , '4' , '5' , '6' , '7' , '8' , '9' , 'A' , 'B' , 'C' , 'D' , 'E' , 'F' };
    /**
     * Used for both the connect and read timeouts, multiplied by 1000 into milliseconds, so 120
     * gives 120000 ms for each.
     */
    public int timeoutSeconds = 120;
    /**
     * Starts true, so the first request from a new instance goes to the backup URL; a failed
     * attempt flips it, and the value carries over to later calls.
     */
    public boolean useBackupServer = true;
    SharedPreferences prefs;

    public ApiClient(Activity activity) {
        // InterstitialAds opens the same preferences file; callApiWithRetries reads the VERSION
        // key from it.
        prefs = activity.getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String packageName = activity.getApplicationContext().getPackageName();
        if(sslContext == null) {
            try {
                // Base64 text of a DER certificate; the vpneasy.api.certificate system property
                // can replace the default.
                String ssl = System.getProperty("vpneasy.api.certificate", "MIIGCDCCA/CgAwIBAgIQKy5u6tl1NmwUim7bo3yMBzANBgkqhkiG9w0BAQwFADCBhTELMAkGA1UEBhMCR0IxGzAZBgNVBAgTEkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4GA1UEBxMHU2FsZm9yZDEaMBgGA1UEChMRQ09NT0RPIENBIExpbWl0ZWQxKzApBgNVBAMTIkNPTU9ETyBSU0EgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkwHhcNMTQwMjEyMDAwMDAwWhcNMjkwMjExMjM1OTU5WjCBkDELMAkGA1UEBhMCR0IxGzAZBgNVBAgTEkdyZWF0ZXIgTWFuY2hlc3RlcjEQMA4GA1UEBxMHU2FsZm9yZDEaMBgGA1UEChMRQ09NT0RPIENBIExpbWl0ZWQxNjA0BgNVBAMTLUNPTU9ETyBSU0EgRG9tYWluIFZhbGlkYXRpb24gU2VjdXJlIFNlcnZlciBDQTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAI7CAhnhoFmk6zg1jSz9AdDTScBkxwtiBUUWOqigwAwCfx3M28ShbXcDow+G+eMGnD4LgYqbSRutA776S9uMIO3Vzl5ljj4Nr0zCsLdFXlIvNN5IJGS0Qa4Al/e+Z96e0HqnU4A7fK31llVvl0cKfIWLIpeNs4TgllfQcBhglo/uLQeTnaG6ytHNe+nEKpooIZFNb5JPJaXyejXdJtxGpdCsWTWM/06RQ1A/WZMebFEh7lgUq/51UHg+TLAchhP6a5i84DuUHoVS3AOTJBhuyydRReZw3iVDpA3hSqXttn7IzW3uLh0nc13cRTCAquOyQQuvvUSH2rnlG51/ruWFgqUCAwEAAaOCAWUwggFhMB8GA1UdIwQYMBaAFLuvfgI9+qbxPISOre44mOzZMjLUMB0GA1UdDgQWBBSQr2o6lFoL2JDqElZz30O0Oija5zAOBgNVHQ8BAf8EBAMCAYYwEgYDVR0TAQH/BAgwBgEB/wIBADAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwGwYDVR0gBBQwEjAGBgRVHSAAMAgGBmeBDAECATBMBgNVHR8ERTBDMEGgP6A9hjtodHRwOi8vY3JsLmNvbW9kb2NhLmNvbS9DT01PRE9SU0FDZXJ0aWZpY2F0aW9uQXV0aG9yaXR5LmNybDBxBggrBgEFBQcBAQRlMGMwOwYIKwYBBQUHMAKGL2h0dHA6Ly9jcnQuY29tb2RvY2EuY29tL0NPTU9ET1JTQUFkZFRydXN0Q0EuY3J0MCQGCCsGAQUFBzABhhhodHRwOi8vb2NzcC5jb21vZG9jYS5jb20wDQYJKoZIhvcNAQEMBQADggIBAE4rdk+SHGI2ibp3wScF9BzWRJ2pmj6q1WZmAT7qSeaiNbz69t2Vjpk1mA42GHWx3d1Qcnyu3HeIzg/3kCDKo2cuH1Z/e+FE6kKVxF0NAVBGFfKBiVlsit2M8RKhjTpCipj4SzR7JzsItG8kO3KdY3RYPBpsP0/HEZrIqPW1N+8QRcZs2eBelSaz662jue5/DJpmNXMyYE7l3YphLG5SEXdoltMYdVEVABt0iN3hxzgEQyjpFv3ZBdRdRydg1vs4O2xyopT4Qhrf7W8GjEXCBgCq5Ojc2bXhc3js9iPc0d1sjhqPpepUfJa3w/5Vjo1JXvxku88+vZbrac2/4EjxYoIQ5QxGV/Iz2tDIY+3GH5QFlkoakdH368+PUq4NCNk+qKBR6cGHdNXJ93SrLlP7u3r7l+L4HyaPs9Kg4DdbKDsx5Q5XLVq4rXmsXiBmGqW5prU5wfWYQ//u+aen/e7KJD2AFsQXj4rBYKEMrltDR5FL1ZoXX/nUh8HCjLfn4g8wGTeGrODcQgPmlKidrv0PJFGUzpII0fxQ8ANAe4hZ7Q7drNJ3gjTcBpUC2JD5Leo31Rpg0Gcg19hCC0Wvgmje3WYkN5AplBlGGSW4gNfL1IYoakRwJiNiqZ+Gb7+6kHDSVneFeO/qJakXzlByjAA6quPbYzSf+AZxAeKCINT+b72x");
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream caInput = new ByteArrayInputStream(Base64.decode(ssl, Base64.DEFAULT));
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                } finally {
                    // Closed in finally so the stream is released even when parsing throws.
                    caInput.close();
                }

                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty store, which must happen before an entry can
                // be set.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca1", ca);

                trustManagerFactory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);
                sslContext = SSLContext.getInstance("TLS");
                // The trust managers accept only server chains that lead to the single keyStore
                // entry. No key managers are passed, so no client certificate is offered.
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            } catch(Exception e) {
            }
        }
    }

    /**
     * Writes two characters per byte, high nibble first: 0xFF gives "FF" and 0x0A gives "0A". An
     * empty array gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking drops the sign; without it, byte -1 shifted right would give an index far
            // past 15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns the 32-character lower-case hex MD5 of the string's bytes in the platform default
     * charset. A null input throws NullPointerException at getBytes.
     */
    public static String md5(String in) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.reset();
        digest.update(in.getBytes());
        return toHex(digest.digest()).toLowerCase(Locale.ENGLISH);
    }

    private String getApiKey() {
        char[] chars = {'K', 'E', 'Y', '_', 'A'};
        return new String(chars);
    }

    /**
     * @param ip ip address to check
     * @return true if ip passes for ipv4 address format
     */
    public static boolean isValidIp(String ip) {
        // Null and empty are rejected before the trim, so a string of only spaces reaches the
        // pattern and fails there.
        if (null == ip || ip.isEmpty()) {
            return false;
        }

        ip = ip.trim();
        boolean basicChecksFailed = (ip.length() < 6 & ip.length() > 15);

        if(basicChecksFailed) {
            return false;
        }

        Pattern p;
        Matcher m;

        // Accepts 250-255, 200-249, or one to three digits whose first digit is 0 or 1 when there
        // are three. So "001" and "199" match, while "256" matches none of the three branches.
        String OCTET = "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
        // Anchored at both ends, so the whole trimmed string must be three octets each followed by
        // a dot, then a fourth octet; three groups alone fail.
        String IPV4ADDRESS = "^" + "(?:" + OCTET + "\\.){3}" + OCTET + "$";


        try {
            p = Pattern.compile(IPV4ADDRESS);
            m = p.matcher(ip);
            return m.matches();
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

    private String getSalt() {
        char[] chars = {'S', 'A', 'L', 'T'};
        return new String(chars);
    }

    /**
     * Base64-encodes the default-charset bytes on one line, then maps +, / and = to -, _ and , so
     * the value needs no escaping in the form body. For example, "a" encodes to "YQ==" and is
     * returned as "YQ,,". Null input throws.
     */
    public String encodeUrlSafe(String in) {
        String encoded = Base64.encodeToString(in.getBytes(), Base64.NO_WRAP);
        encoded = encoded.replace("+", "-");
        encoded = encoded.replace("/", "_");
        encoded = encoded.replace("=", ",");
        return encoded;
    }

    /**
     * Two attempts in total: with the flag true, the first goes to the backup URL and the second
     * to the main one.
     */
    public String callApi(String[] parameters) {
        return callApiWithRetries(parameters, 2);
    }

    /**
     * retries counts the attempts left. At 0 it returns an empty string without sending anything,
     * and this is also the result when every attempt has failed.
     */
    public String callApiWithRetries(String[] parameters, int retries) {
        // Read before the retry check, so the array needs at least one element even when retries
        // is 0; recursive calls pass the same array.
        String type = parameters[0];

        if (retries == 0) {
            return "";
        }

        String masterApiKey = "YOUR_API_KEY";
        String masterApiSign = "YOUR_API_SIGN";
        // The flag is read again on each attempt, so after toggleServer the recursive call builds
        // the other URL.
        String masterUrl = System.getProperty("vpneasy.api.url", "https://203.0.113.10/gw.php");
        if (useBackupServer) {
            masterUrl = System.getProperty("vpneasy.api.backupUrl", "https://203.0.113.11/gw.php");
        }

        try {
            // Only usernames are escaped, through encodeUrlSafe; other values are concatenated as
            // given. VERSION is empty when it has never been stored.
            String parameterString = "device=android&version=" + prefs.getString("VERSION", "") +"&api_version=3.0.2&api_key=" + masterApiKey + "&function=" + type;

            // rate_app and share_app need indexes 1 to 3: index 3 is sent as val, index 1 as
            // username, and password is the MD5 of index 1, index 2 and the sign joined in that
            // order. A type that matches no branch, signup included, sends only the base fields.
            if (type.equals("rate_app")) {
                parameterString += "&val=" + parameters[3] + "&username=" + encodeUrlSafe(parameters[1]) + "&password=" + md5(parameters[1]+parameters[2]+masterApiSign);
            } else if (type.equals("share_app")) {
                parameterString += "&val=" + parameters[3] + "&username=" + encodeUrlSafe(parameters[1]) + "&password=" + md5(parameters[1]+parameters[2]+masterApiSign);
            } else if (type.equals("signup")) {
            } else if (type.equals("login")) {
                parameterString += "&username=" + encodeUrlSafe(parameters[1]);
            } else if (type.equals("stat")) {
                parameterString += "&username=" + encodeUrlSafe(parameters[1]);
            } else if (type.equals("list_locations")) {
                parameterString += "&username=" + encodeUrlSafe(parameters[1]);
            } else if (type.equals("verify_android")) {
                // parameters[2] is appended directly after the function value, so the caller must
                // supply it already encoded and starting with '&'.
                parameterString += parameters[2] + "&username=" + encodeUrlSafe(parameters[1]);
            } else if (type.equals("new_invoice")) {
                parameterString += parameters[2] + "&username=" + encodeUrlSafe(parameters[1]);
            } else if (type.equals("change_location")) {
                parameterString += "&locationId=" + parameters[2] + "&username=" + encodeUrlSafe(parameters[1]);
            }

            URL url = new URL(masterUrl);
            HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
            // Throws NullPointerException if the constructor's TLS setup failed; the catch below
            // turns that into a server toggle and a retry.
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
            conn.setHostnameVerifier( hostnameVerifier );
            conn.setRequestMethod("POST");
            // Asks the server to close the connection once it has replied, rather than keep it
            // open for reuse.
            conn.setRequestProperty("Connection","Close");
            conn.setConnectTimeout(timeoutSeconds * 1000);
            conn.setReadTimeout(timeoutSeconds * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(parameterString);
            writer.flush();
            // The body must be complete before getInputStream sends the request and waits for the
            // response. An error status makes getInputStream throw, which lands in the catch.
            writer.close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            // readLine drops line terminators, so a multi-line reply comes back joined with no
            // separators.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            reader.close();
            conn.disconnect();
            // Any body without the literal "status" in double quotes counts as a failure, for
            // example an HTML error page. Nothing else in the reply is checked.
            if (stringBuilder.toString().contains("\"status\"")) {
                return stringBuilder.toString();
            } else {
                // Toggling before the recursive call makes the next attempt use the other URL.
                toggleServer();
                return callApiWithRetries(parameters, retries - 1);
            }
        } catch (Exception e) {
            toggleServer();
            return callApiWithRetries(parameters, retries - 1);
        }
    }

    /**
     * callApiWithRetries calls this after every failed attempt; a successful call never resets it.
     */
    public void toggleServer() {
        useBackupServer = !useBackupServer;
    }
    /**
     * Reverses showFullScreenLoading by re-enabling the scrollbar and hiding the full-screen
     * panel. A missing view or a view of the wrong type is ignored.
     */
    public void showContent(View view) {
        try {
            ((ScrollView) view.findViewById(R.id.connectionFragmentScroll)).setVerticalScrollBarEnabled(true);
            ((RelativeLayout) view.findViewById(R.id.loadingFullPanel)).setVisibility(View.GONE);
        } catch (Exception e) {}
    }

    /**
     * Concatenates, in fixed order, getApiKey, a second literal, 658, a third literal, 95 and
     * getSalt. The result depends on no input or state.
     */
    public String getSignature() {
        char[] chars = {'K', 'E', 'Y', '_', 'B'};
        return getApiKey() + new String(chars) + Integer.toString(658) + new String(new char[] {'K', 'E', 'Y', '_', 'C'}) + Integer.toString(95) + getSalt();
    }

    /**
     * Hides only loadingPanel; showContent hides the full-screen panel.
     */
    public void hideLoading(View view) {
        try {
            ((RelativeLayout) view.findViewById(R.id.loadingPanel)).setVisibility(View.GONE);
        } catch (Exception e) {}
    }

    /**
     * True only when loadingPanel exists and is VISIBLE. INVISIBLE, GONE, a missing view or a
     * wrong type all give false. The full-screen panel is not checked.
     */
    public boolean isLoading(View view) {
        try {
            if (((RelativeLayout) view.findViewById(R.id.loadingPanel)).getVisibility() == View.VISIBLE) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Stretches loadingFullPanel to at least the display height, shows it and turns off the scroll
     * view's scrollbar. If a step throws, the steps already done stay in place.
     */
    public void showFullScreenLoading(View view) {
        try {
            Display display = ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            int width = 0;
            int height = 0;
            // getSize needs API level 13 (HONEYCOMB_MR2); earlier releases read the size through
            // the older getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                width = size.x;
                height = size.y;
            } else {
                width = display.getWidth();  // deprecated
                height = display.getHeight();  // deprecated
            }
            ((RelativeLayout) view.findViewById(R.id.loadingFullPanel)).setMinimumHeight(height);
            ((RelativeLayout) view.findViewById(R.id.loadingFullPanel)).setVisibility(View.VISIBLE);
            ((ScrollView) view.findViewById(R.id.connectionFragmentScroll)).setVerticalScrollBarEnabled(false);
        } catch (Exception e) {
        }
    }

    /**
     * Measures the height the same way as showFullScreenLoading, but applies it to loadingPanel
     * and leaves the scrollbar as it is; hideLoading reverses it.
     */
    public void showLoading(View view) {
        try {
            Display display = ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            int width = 0;
            int height = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                width = size.x;
                height = size.y;
            } else {
                width = display.getWidth();  // deprecated
                height = display.getHeight();  // deprecated
            }
            ((RelativeLayout) view.findViewById(R.id.loadingPanel)).setMinimumHeight(height);
            ((RelativeLayout) view.findViewById(R.id.loadingPanel)).setVisibility(View.VISIBLE);
        } catch (Exception e) {}
    }
}
