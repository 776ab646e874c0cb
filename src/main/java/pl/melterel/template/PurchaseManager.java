/*
 * Runs in-app and subscription purchases through the Play Billing client, with a server round trip
 * before and after each purchase. Buying or restoring first makes sure the billing connection is
 * up. It then GETs a check document from the server into a temporary file and parses a result
 * code, message and token from it. Depending on the mode, it either launches the billing flow or
 * gathers the purchases already owned. Receipts and signatures are joined into single fields and
 * POSTed for verification, and the verify answer's result code decides the final TaskListener
 * callback. One lazily created instance holds the shared state: the connection flag, the restoring
 * flag and the last token; init must run before any other instance method, because it creates the
 * client and the temporary directory.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Passed to the billing client as its listener in init, so completed billing flows come back
 * through onPurchasesUpdated.
 */
public class PurchaseManager implements PurchasesUpdatedListener {
    private static final String TAG = "PurchaseManager";

    private static PurchaseManager manager = null;

    /**
     * Joins several receipts or signatures into one form field; purchases with JSON a, b and c
     * give "a#$#$#b#$#$#c".
     */
    private static final String itemSeparator = "#$#$#";

    /**
     * Creates the shared instance on the first call and returns that same object until clear drops
     * it.
     */
    public static PurchaseManager getInstance() {
        if (manager == null)
            manager = new PurchaseManager();
        return manager;
    }

    /**
     * Ends an open billing connection before dropping the instance, so the next getInstance
     * returns a new manager that needs init again.
     */
    public static void clear() {
        if (manager != null) {
            manager.clearManager();
            manager = null;
        }
    }

    /**
     * True only once init has set the context on the current instance, which is why init can use
     * it as its guard.
     */
    public static boolean isInitialized() {
        return manager != null && manager.context != null;
    }

    /**
     * Does nothing when already initialized, so calling it again keeps the existing client and
     * connection. Temporary files go in a tmp folder under the product files directory.
     */
    public void init() {
        if (!isInitialized()) {
            context = CustomApplication.getContext();
            tmpDir = new File(ProdManager.getInstance().getFilesDir().getPath() + "/tmp");
            tmpDir.mkdir();
            client = BillingClient
                    .newBuilder(context)
                    .setListener(this)
                    .build();
        }
    }

    /**
     * Set by the setup callbacks and read by ensureConnected to decide whether to reconnect.
     */
    private boolean connected;
    /**
     * Held weakly, so this manager does not keep the receiver alive; once the receiver is
     * collected, purchase results are not delivered.
     */
    private WeakReference<PurchasesResultListener> purchasesResultListener;

    public void setPurchasesUpdatedListener(PurchasesResultListener purchasesResultListener) {
        this.purchasesResultListener = new WeakReference<>(purchasesResultListener);
    }

    /**
     * Only an OK code with a non-null list leads anywhere: the whole list is verified with
     * lastToken as the sequence token and errors are not ignored. The receiver gets the original
     * code and list only after verification succeeds. Other codes, user cancellation among them,
     * produce no callback here.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            doVerifyAsync(getReceiptString(purchases), getSignatureString(purchases), lastToken, false, new TaskListener() {
                @Override
                public void onFinished() {
                    if (purchasesResultListener != null && purchasesResultListener.get() != null)
                        purchasesResultListener.get().onPurchasesFinished(responseCode, purchases);
                }

                @Override
                public void onError(int errorId, String message) {
                    if (purchasesResultListener != null && purchasesResultListener.get() != null)
                        purchasesResultListener.get().onPurchasesError(errorId, message);
                }
            });
        }
    }

    private BillingClient client;
    private Context context;
    private boolean restoringPurchase;
    private File tmpDir;
    /**
     * Token from the latest parsed check answer; it is sent as seqtok when purchases from the
     * billing flow are verified.
     */
    private String lastToken;

    /**
     * Reports success or error 26 once the service answers. On disconnect, the connection is ended
     * and the flag is cleared, so the next ensureConnected runs setup again.
     */
    public void setup(final TaskListener listener) {
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                connected = responseCode == BillingClient.BillingResponse.OK;
                if (listener != null) {
                    if (connected)
                        listener.onFinished();
                    else
                        listener.onError(26, BillingResponseDesc.getDesc(context, responseCode));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                client.endConnection();
                connected = false;
            }
        });
    }

    private void clearManager() {
        if (connected) {
            client.endConnection();
            connected = false;
        }
        client = null;
    }

    private String getCheckPath() {
        return tmpDir.getPath() + "/check.xml";
    }

    private String getVerifyPath() {
        return tmpDir.getPath() + "/verify.xml";
    }

    /**
     * The return value of launchBillingFlow only says whether the flow started. OK therefore calls
     * onFinished before the user has paid; the actual purchase arrives later in
     * onPurchasesUpdated. Failures other than cancel map to error 23.
     */
    private void doPurchaseAsync(final Activity activity, String productId, String type, String developerPayload, final TaskListener listener) {
        final BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSku(productId)
                .setType(type)
                .build();
        final int res = client.launchBillingFlow(activity, params);
        if (listener != null) {
            switch (res) {
                case BillingClient.BillingResponse.OK:
                    listener.onFinished();
                    break;
                case BillingClient.BillingResponse.USER_CANCELED:
                    listener.onCanceled();
                    break;
                default:
                    listener.onError(23, BillingResponseDesc.getDesc(context, res));
            }
        }
    }

    /**
     * Parses verify.xml in the background and reports on the main thread. A result of 0 means
     * verified; with ignoreErrors, any answer that parses counts as success. A parse or read
     * failure gives error 22, with the bad-answer text appended.
     */
    private void processVerifyAsync(final boolean ignoreErrors, final TaskListener listener) {
        new AsyncTask<Void, Void, Boolean>() {
            // Volatile because doInBackground writes it on a worker thread and onPostExecute reads
            // it on the main thread.
            private volatile VerifyParser verifyParser;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser parser = factory.newSAXParser();
                    verifyParser = new VerifyParser();
                    parser.parse(new File(getVerifyPath()), verifyParser);
                } catch (ParserConfigurationException | SAXException | IOException e) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (listener != null) {
                    if (result) {
                        if (verifyParser.getResult() == 0 || ignoreErrors)
                            listener.onFinished();
                        else
                            listener.onError(22, context.getString(R.string.error_verify_failure));
                    } else {
                        String message = context.getString(R.string.error_verify);
                        if (!result)
                            message += "\n" + context.getString(R.string.server_bad_answer);
                        listener.onError(22, message);
                    }
                }
            }
        }.execute();
    }

    /**
     * POSTs receipt, signature and seqtok as a form; the response is saved to verify.xml and then
     * parsed by processVerifyAsync. When ignoreErrors is set, a failed request still ends in
     * onFinished, so an empty restore cannot fail on the network.
     */
    private void doVerifyAsync(String productReceipt, String productSignature, String developerPayload, final boolean ignoreErrors, final TaskListener listener) {
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("receipt", productReceipt));
        params.add(new BasicNameValuePair("signature", productSignature));
        params.add(new BasicNameValuePair("seqtok", developerPayload));

        try {
            FileLoadTask task = new FileLoadTask("POST",
                    ProdManager.getInstance().getVerifyPurchaseUrl(), getVerifyPath(),
                    new UrlEncodedFormEntity(params), true);
            task.setFileLoadTaskListener(new TaskListener(listener) {
                @Override
                public void onFinished() {
                    processVerifyAsync(ignoreErrors, listener);
                }

                @Override
                public void onError(int errorId, String message) {
                    if (ignoreErrors) {
                        if (listener != null)
                            listener.onFinished();
                    } else {
                        String errorMess = context.getString(R.string.error_connect);
                        if (listener != null)
                            listener.onError(22, errorMess);
                    }
                }
            });
            AsyncTaskQueue.getLoadInstance().addTask(task, false);
        } catch (UnsupportedEncodingException e) {
            Utils.Busy.hide();
        }
    }

    /**
     * After a good parse the token is always stored in lastToken. In restore mode, owned purchases
     * are gathered and verified. Otherwise a result of 0 launches the billing flow and any other
     * result passes the server message on as error 18. An answer that cannot be parsed gives error
     * 19.
     */
    private void processCheckAsync(final String productId, final String type, final Activity activity, final TaskListener listener) {

        new AsyncTask<Void, Void, Boolean>() {
            private volatile CheckParser checkParser;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser parser = factory.newSAXParser();
                    checkParser = new CheckParser();
                    parser.parse(new File(getCheckPath()), checkParser);
                } catch (ParserConfigurationException | SAXException | IOException e) {
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    // Stored before branching, so onPurchasesUpdated can send this token when the
                    // purchase it starts completes.
                    lastToken = checkParser.getToken();
                    if (restoringPurchase) {
                        // Collect owned in-app and subscription purchases and send them for verification
                        List<Purchase> purchases = new ArrayList<>();
                        // queryPurchases returns its result directly. A query whose code is not
                        // OK, or whose list is null, adds nothing, so the other purchase type can
                        // still be restored.
                        final Purchase.PurchasesResult purchasesResultInapp = client.queryPurchases(BillingClient.SkuType.INAPP);
                        if (purchasesResultInapp.getResponseCode() == BillingClient.BillingResponse.OK) {
                            if (purchasesResultInapp.getPurchasesList() != null) {
                                purchases.addAll(purchasesResultInapp.getPurchasesList());
                            }
                        }
                        final Purchase.PurchasesResult purchasesResultSubs = client.queryPurchases(BillingClient.SkuType.SUBS);
                        if (purchasesResultSubs.getResponseCode() == BillingClient.BillingResponse.OK) {
                            if (purchasesResultSubs.getPurchasesList() != null) {
                                purchases.addAll(purchasesResultSubs.getPurchasesList());
                            }
                        }
                        // An empty merged list sends device info instead of receipts, as
                        // processPurchases shows.
                        processPurchases(purchases, checkParser.getToken(), listener);
                    } else {
                        // The busy indicator is hidden before the billing UI opens, so it does not
                        // sit over the purchase dialog.
                        if (checkParser.getResult() == 0) {
                            Utils.Busy.hide();
                            doPurchaseAsync(activity, productId, type, checkParser.getToken(), listener);
                        } else {
                            if (listener != null)
                                listener.onError(18, checkParser.getMessage());
                        }
                    }
                } else if (listener != null)
                    listener.onError(19, context.getString(R.string.server_bad_answer));
            }
        }.execute();
    }

    /**
     * Shows a busy indicator titled by restoringPurchase when asked, then GETs the check URL with
     * the product id encoded into check.xml. Both wrapped listeners hide the indicator before
     * passing the outcome on. A download failure always reports error 18 with the generic connect
     * message.
     */
    private void doCheckAsync(final String productId, final String type, final Activity activity, boolean showBusy, final TaskListener listener) {
        if (showBusy) {
            String title;
            if (restoringPurchase)
                title = context.getString(R.string.busy_title_restore_purchase);
            else
                title = context.getString(R.string.busy_title_check_purchase);
            Utils.Busy.show(activity, title);
        }

        String url = ProdManager.getInstance().getCheckPurchaseUrl() +
                "?productId=" + URLEncoder.encode(productId);
        FileLoadTask task = new FileLoadTask("GET",
                url, getCheckPath(), null, true);
        task.setFileLoadTaskListener(new TaskListener(listener) {
            @Override
            public void onFinished() {
                PurchaseManager.this.processCheckAsync(productId, type, activity, new TaskListener(listener) {
                    @Override
                    public void onFinished() {
                        Utils.Busy.hide();
                        if (listener != null)
                            listener.onFinished();
                    }

                    @Override
                    public void onError(int errorId, String message) {
                        Utils.Busy.hide();
                        if (listener != null)
                            listener.onError(errorId, message);
                    }
                });
            }

            @Override
            public void onError(int errorId, String message) {
                Utils.Busy.hide();
                String errorMess = context.getString(R.string.error_connect);
                if (listener != null)
                    listener.onError(18, errorMess);
            }
        });
        AsyncTaskQueue.getLoadInstance().addTask(task, false);
    }

    /**
     * restoringPurchase is cleared after the connection is ready, because processCheckAsync reads
     * it to choose between launching a purchase and restoring.
     */
    public void buyIssueAsync(final String productId, final Activity activity, final TaskListener listener) {
        ensureConnected(new TaskListener(listener) {
            @Override
            public void onFinished() {
                restoringPurchase = false;
                doCheckAsync(productId, BillingClient.SkuType.INAPP, activity, true, listener);
            }

            @Override
            public void onError(int errorId, String message) {
                if (listener != null)
                    listener.onError(errorId, message);
            }
        });
    }

    /**
     * Same sequence as buyIssueAsync, but the SUBS type reaches launchBillingFlow.
     */
    public void buySubsAsync(final String productId, final Activity activity, final TaskListener listener) {
        ensureConnected(new TaskListener(listener) {
            @Override
            public void onFinished() {
                restoringPurchase = false;
                doCheckAsync(productId, BillingClient.SkuType.SUBS, activity, true, listener);
            }

            @Override
            public void onError(int errorId, String message) {
                if (listener != null)
                    listener.onError(errorId, message);
            }
        });
    }

    /**
     * Sends the placeholder id "nothing" to the check. Setting restoringPurchase makes
     * processCheckAsync query owned purchases of both types, so the INAPP type passed here does
     * not limit what is restored.
     */
    public void restorePurchaseAsync(final Activity activity, final boolean showBusy, final TaskListener listener) {
        ensureConnected(new TaskListener(listener) {
            @Override
            public void onFinished() {
                restoringPurchase = true;
                doCheckAsync("nothing", BillingClient.SkuType.INAPP, activity, showBusy, listener);
            }

            @Override
            public void onError(int errorId, String message) {
                if (listener != null)
                    listener.onError(errorId, message);
            }
        });
    }

    /**
     * When already connected, onFinished runs at once on the caller's thread; otherwise the
     * listener is handed to setup and answered from its callback, with error 26 on failure.
     */
    private void ensureConnected(TaskListener taskListener) {
        if (connected) {
            if (taskListener != null)
                taskListener.onFinished();
        } else {
            setup(taskListener);
        }
    }

    /**
     * A non-empty list is verified strictly. An empty list sends a plain-text report as the
     * receipt, with an empty signature and ignoreErrors set, so restoring with nothing owned still
     * finishes. The list must not be null, since size is called on it.
     */
    public void processPurchases(List<Purchase> purchases, final String guid, final TaskListener listener) {
        if (purchases.size() > 0)
            doVerifyAsync(getReceiptString(purchases), getSignatureString(purchases), guid, false, listener);
        else
            doVerifyAsync(getEmptyReceiptInfo(), "", guid, true, listener);
    }

    /**
     * Joins each purchase's original JSON in list order; an empty list gives "".
     */
    private String getReceiptString(List<Purchase> purchases) {
        StringBuilder output = new StringBuilder();
        if (purchases.size() > 0) {
            output.append(purchases.get(0).getOriginalJson());
            for (int i = 1; i < purchases.size(); ++i)
                output.append(itemSeparator).append(purchases.get(i).getOriginalJson());
        }
        return output.toString();
    }

    /**
     * Uses the same order as getReceiptString, so the i-th signature belongs to the i-th receipt
     * on the server side.
     */
    private String getSignatureString(List<Purchase> purchases) {
        StringBuilder output = new StringBuilder();
        if (purchases.size() > 0) {
            output.append(purchases.get(0).getSignature());
            for (int i = 1; i < purchases.size(); ++i)
                output.append(itemSeparator).append(purchases.get(i).getSignature());
        }
        return output.toString();
    }

    /**
     * Joins plain strings with the same separator; one item gives just that item, with no
     * separator.
     */
    private String getItemsAsString(ArrayList<String> items) {
        StringBuilder output = new StringBuilder();
        if (items.size() > 0) {
            output.append(items.get(0));
            for (int i = 1; i < items.size(); ++i)
                output.append(itemSeparator).append(items.get(i));
        }
        return output.toString();
    }

    /**
     * Connects if needed, then asks for details of the given product ids of one type. Success
     * needs an OK code and a non-null list; anything else gives error 27 with the response
     * description. Connection errors pass through unchanged.
     */
    public void getPricesAsync(final ArrayList<String> products, final String type, final GetPricesListener listener) {
        ensureConnected(new TaskListener() {
            @Override
            public void onFinished() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(products)
                        .setType(type)
                        .build();
                client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        if (listener != null) {
                            if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null)
                                listener.onFinished(skuDetailsList);
                            else
                                listener.onError(27, BillingResponseDesc.getDesc(context, responseCode));
                        }
                    }
                });
            }

            @Override
            public void onError(int errorId, String message) {
                if (listener != null)
                    listener.onError(errorId, message);
            }
        });
    }

    /**
     * Appends one line each for date in GMT, app name, full version, OS release, manufacturer and
     * model, and device id, then a line with the user email or a not-logged-in note. getEmail must
     * not return null, because equals is called on it.
     */
    private void getInfo(StringBuilder msg) {
        msg.append("\n" + context.getString(R.string.support_date) + ": " + new Date().toGMTString());
        msg.append("\n" + context.getString(R.string.support_program_name) + ": " + AppConfig.getAppName());
        msg.append("\n" + context.getString(R.string.support_program_version) + ": " + Utils.getFullVersion(context));
        msg.append("\n" + context.getString(R.string.support_system_version) + ": " + android.os.Build.VERSION.RELEASE);
        msg.append("\n" + context.getString(R.string.support_device) + ": " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
        msg.append("\n" + context.getString(R.string.support_indentifier) + ": " + AppPref.getInstance().getUdid());
        msg.append("\n");
        String userName = AppPref.getInstance().getEmail();
        if (userName.equals(""))
            msg.append(context.getString(R.string.support_not_logged_in));
        else
            msg.append(context.getString(R.string.support_user) + ": " + userName);
    }

    /**
     * Starts with the no-purchases text so the server receives readable context in place of
     * receipts; 500 is only the starting capacity.
     */
    private String getEmptyReceiptInfo() {
        StringBuilder message = new StringBuilder(500);
        message.append(context.getString(R.string.no_purchases));
        getInfo(message);
        return message.toString();
    }

    /**
     * Null until a check answer has been parsed; later checks overwrite it.
     */
    public String getLastToken() {
        return lastToken;
    }

    /**
     * Keeps the text of the current element and turns the text of each res element into an int; a
     * later res overwrites an earlier one.
     */
    private class VerifyParser extends DefaultHandler {

        private StringBuilder valBuild = new StringBuilder(300);
        private int result;

        public VerifyParser() {
            super();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Clearing the buffer at every start tag means only text after the last opening tag
            // before a closing tag is read.
            valBuild.setLength(0);
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            // SAX may split one text node across several calls, so pieces are appended rather than
            // replaced.
            valBuild.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (qName.equals("res")) {
                // Surrounding whitespace is trimmed first, so a res element holding " 0 " with
                // line breaks still reads as 0.
                result = Integer.valueOf(valBuild.toString().trim());
            }
        }

        public int getResult() {
            return result;
        }
    }

    /**
     * Reads the check answer. The result code, message and token come from the res, msg and tok
     * elements, and other elements are ignored.
     */
    private class CheckParser extends DefaultHandler {

        private StringBuilder valBuild = new StringBuilder(300);

        private int result;
        private String message;
        private String token;

        public CheckParser() {
            super();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            valBuild.setLength(0);
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            valBuild.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Trimmed once for every tag, so a tok element holding a line break and a value stores
            // just the value.
            String val = valBuild.toString().trim();
            switch (qName) {
                case "res":
                    // 0 here lets processCheckAsync launch the purchase; any other value sends msg
                    // to the caller as error 18.
                    result = Integer.valueOf(val);
                    break;
                case "msg":
                    message = val;
                    break;
                case "tok":
                    token = val;
                    break;
            }
        }

        public int getResult() {
            return result;
        }

        public String getMessage() {
            return message;
        }

        public String getToken() {
            return token;
        }
    }

}
