/*
 * Builds a payment test screen whose fields depend on MainActivity.transactionType (1 for a plain
 * transaction, 2 for one with extended TLV data), sends the entered values to the PCL service on
 * an AsyncTask and shows the outcome. A button click stamps mTestStartTime. A run method then
 * fills a TransactionIn, registers mCallback and starts DoTransactionTask or DoTransactionExTask,
 * whose onPostExecute writes status, duration and result text. While a transaction runs, mCallback
 * turns print, receipt and signature requests into styled text and images inside the read-only
 * mtvResult field. A paper cut snapshots that field as a bitmap and shares it once storage
 * permission is granted.
 */
package com.example.pcldemoapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alnolix.pclservice.IPclServiceCallback;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Inherits mPclService, mReleaseService, initService, releaseService, isCompanionConnected,
 * doTransaction and doTransactionEx from CommonActivity; every call to the service in this class
 * goes through those members.
 */
public class TestActivity extends CommonActivity {

    // service
    private Context mContext;
    /**
     * Loaded from the app assets at the end of onCreate and used only when shouldPrintText
     * receives font code 2.
     */
    private Typeface mtfStrato;
    private int     mTest;

    // UI elements
    private TextView mtvTitle;
    /**
     * Shows "TEST STARTED", then the boolean service result and the measured duration, or the name
     * of the callback that is running.
     */
    private TextView mtvStatus;
    /**
     * A disabled EditText used as the receipt surface: callbacks append to its Editable text and
     * attach spans directly to it.
     */
    private EditText mtvResult;
    private TextView mtvStatic2;  //Terminal number
    private TextView mtvStatic3;  //Currency code
    private TextView tvTotalAmount;
    private TextView mtvStatic5;  //Operation code
    private TextView mtvStatic6;  //authorization type
    private TextView mtvStatic7;  //Check authorization type
    private TextView tvDriverNumber;
    private TextView tvTipAmount;
    private TextView tvExtra;

    /**
     * Holds the POS/terminal number sent as TermNum; its label is mtvStatic2.
     */
    private EditText metStatic2;
    /**
     * Holds the currency code sent with the transaction; its label is mtvStatic3.
     */
    private EditText metStatic3;
    private EditText etTotalAmount;
    private EditText etDriverNumber;
    private EditText etTipAmount;
    private EditText etExtraAmount;
    /**
     * msSpinner1 gives the operation (only its first character is sent), msSpinner2 the
     * authorization type and msSpinner3 the CtrlCheque value.
     */
    private Spinner  msSpinner1;
    private Spinner  msSpinner2;
    private Spinner  msSpinner3;
    /**
     * Only read by DoTransactionExTask, to choose between a hex and a text display of the extended
     * output.
     */
    private CheckBox mcbHexa;

    /**
     * Both times are in milliseconds from System.currentTimeMillis. A button click sets the start
     * and onPostExecute sets the end, so the duration covers the background call and the
     * callbacks.
     */
    private long    mTestStartTime;
    private long    mTestEndTime;
    /**
     * Created once in onCreate and reused by every request; the addTags methods write into it,
     * runDoTransactionEx serializes it and DoTransactionExTask decodes the answer with it.
     */
    private TLV     tlv;
    /**
     * True after any run method registers mCallback, so onDestroy unregisters only a callback that
     * was registered.
     */
    private boolean mCallbackRegistered = false;

    private static final String TAG = "PCLTESTAPP";
    /**
     * Passed to requestPermissions in shouldCutPaper and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 12;
    /**
     * Key under which the signature Bitmap is read from the result Intent in onActivityResult.
     */
    private static final String EXTRA_SIGNATURE_BMP = "signature";
    /**
     * Static, so it outlives this activity instance. onActivityResult clears it or replaces it,
     * and shouldAddSignature appends it to the receipt when it is not null.
     */
    private static Bitmap mLastSignature = null;
    /**
     * Snapshot of the receipt field made by shouldCutPaper; it stays null until the first cut, and
     * sendImageTo does nothing while it is null.
     */
    private Bitmap imageToSend = null;

    // Text justifications
    private static final int JUSTIFIED_CENTER = 0;
    private static final int JUSTIFIED_RIGHT  = 1;
    private static final int JUSTIFIED_LEFT   = 2;

    // TEST types
    private final int TEST_TRANSACTION_DO    = 1;
    private final int TEST_TRANSACTION_DO_EX = 2;


    /**
     * Stores the bitmap in the MediaStore image collection, then offers the returned content URI
     * to any app that accepts an ACTION_SEND of type image/bmp. It runs either right after a cut
     * when storage permission is already held, or from onRequestPermissionsResult once it is
     * granted.
     */
    private void sendImageTo() {
        if (null != imageToSend) {
            // insertImage returns the stored image's URI as a String, which Uri.parse turns back
            // into the URI placed in EXTRA_STREAM.
            String path = MediaStore.Images.Media.insertImage(getContentResolver(), imageToSend, "title", null);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra("sms_body","some text");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
            shareIntent.setType("image/bmp");
            startActivity(shareIntent);
        }
    }
    /**
     * Only one permission is ever requested with this code, so grantResults[0] alone decides; an
     * empty array, which happens when the request is interrupted, counts as a denial and is only
     * logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
    if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendImageTo();
            } else {
            Log.d(TAG, "No permission to send file");
            }
    }
    }

    /**
     * The whole setup sits in one try block: any exception stops the rest of the UI wiring and is
     * shown as a long toast instead of crashing the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {


        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_test);

            // onDestroy checks this flag; with 1 it unregisters the callback and releases the
            // service bound just below.
            mReleaseService = 1;
            tlv    = new TLV();

            Log.d(TAG, "onCreate: Init service");
            // Binding starts before the views are wired; when the service connects,
            // onPclServiceConnected refreshes the title colour.
            initService();

            mContext = this;
            mTest = getIntent().getIntExtra("Test", 0);

            //Templates
            mtvTitle = (TextView) findViewById(R.id.tvTitle);
            TextView mtvDescription = (TextView) findViewById(R.id.tvDescription);
            mtvStatus = (TextView) findViewById(R.id.tvStatus);
            mtvResult = (EditText) findViewById(R.id.tvResult);
            mtvStatic2 = (TextView) findViewById(R.id.tvStatic2);
            mtvStatic3 = (TextView) findViewById(R.id.tvStatic3);
            tvTotalAmount = (TextView) findViewById(R.id.tvTotalAmount);
            mtvStatic5 = (TextView) findViewById(R.id.tvStatic5);
            mtvStatic6 = (TextView) findViewById(R.id.tvStatic6);
            mtvStatic7 = (TextView) findViewById(R.id.tvStatic7);
            tvDriverNumber = (TextView) findViewById(R.id.tvDriverNumber);
            tvTipAmount = (TextView) findViewById(R.id.tvTipAmount);
            tvExtra = (TextView) findViewById(R.id.tvExtra);

            metStatic2 = (EditText) findViewById(R.id.etStatic2);
            metStatic3 = (EditText) findViewById(R.id.etStatic3);
            etTotalAmount = (EditText) findViewById(R.id.etTotalAmount);
            etDriverNumber = (EditText) findViewById(R.id.etDriverNumber);
            etTipAmount = (EditText) findViewById(R.id.etTipAmount);
            etExtraAmount = (EditText) findViewById(R.id.etExtra);

            msSpinner1 = (Spinner) findViewById(R.id.spinner1);
            msSpinner2 = (Spinner) findViewById(R.id.spinner2);
            msSpinner3 = (Spinner) findViewById(R.id.spinner3);

            mcbHexa = (CheckBox) findViewById(R.id.checkBox1);
            CheckBox mcbLocalBridge = (CheckBox) findViewById(R.id.checkBoxlocalBridge);
            Button btnSubmitRequest = (Button) findViewById(R.id.buttonSubmit);
            Button btnInitialization = (Button) findViewById(R.id.buttonInitialization);

            btnInitialization.setEnabled(true);
            // Init button listener to start a test when pushed
            btnInitialization.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTestStartTime = System.currentTimeMillis();
                    runDoTransactionEx("Init");
                    btnInitialization.setEnabled(false);
                }
            });

            // Every optional field starts hidden and the switch below reveals only those its test
            // uses. The Extra pair is made INVISIBLE rather than GONE, so it keeps its space in
            // the layout even when unused.
            mtvStatic2.setVisibility(View.GONE);
            metStatic2.setVisibility(View.GONE);
            mtvStatic3.setVisibility(View.GONE);
            metStatic3.setVisibility(View.GONE);
            tvTotalAmount.setVisibility(View.GONE);
            etTotalAmount.setVisibility(View.GONE);
            etDriverNumber.setVisibility(View.GONE);
            etTipAmount.setVisibility(View.GONE);
            etExtraAmount.setVisibility(View.INVISIBLE);
            mtvStatic5.setVisibility(View.GONE);
            mtvStatic6.setVisibility(View.GONE);
            mtvStatic7.setVisibility(View.GONE);
            tvDriverNumber.setVisibility(View.GONE);
            tvTipAmount.setVisibility(View.GONE);
            tvExtra.setVisibility(View.INVISIBLE);
            msSpinner1.setVisibility(View.GONE);
            msSpinner2.setVisibility(View.GONE);
            msSpinner3.setVisibility(View.GONE);

            mcbHexa.setVisibility(View.GONE);
            mcbLocalBridge.setVisibility(View.GONE);

            // Clearing the fields here matters because runDoTransactionEx reads them even on the
            // Init path, and an empty Extra field parses to 0 there.
            metStatic2.setText("");
            metStatic3.setText("");
            etTotalAmount.setText("");
            etDriverNumber.setText("");
            etTipAmount.setText("");
            etExtraAmount.setText("");

            // The result field only displays output. The OR adds the no-suggestions flag and the
            // AND with the complement clears the auto-correct bit, while every other bit of the
            // original input type is kept.
            mtvResult.setClickable(false);
            mtvResult.setEnabled(false);
            int inType = mtvResult.getInputType();  // backup the input type
            inType = inType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;  // Disable suggestions
            inType = inType & ~InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;  // Remove auto-correct property
            mtvResult.setInputType(inType);  // Apply the modified input type

            // The layout follows the static MainActivity.transactionType; any value other than 1
            // or 2 leaves every optional field hidden and the spinners without adapters.
            switch (MainActivity.transactionType) {
                case TEST_TRANSACTION_DO:
                    mtvDescription.setText("Description:\nThe Android device shall be able to do a transaction " +
                            "on the Bluetooth companion using a payment application.");

                    mtvStatic2.setVisibility(View.VISIBLE);
                    mtvStatic2.setText("Pos Number: ");
                    metStatic2.setText("58");
                    metStatic2.setInputType(InputType.TYPE_CLASS_NUMBER);
                    metStatic2.setVisibility(View.VISIBLE);

                    mtvStatic3.setVisibility(View.VISIBLE);
                    mtvStatic3.setText("Currency Code: ");
                    metStatic3.setText("978");
                    metStatic3.setInputType(InputType.TYPE_CLASS_NUMBER);
                    metStatic3.setVisibility(View.VISIBLE);

                    tvTotalAmount.setVisibility(View.VISIBLE);
                    tvTotalAmount.setText("Amount: ");
                    etTotalAmount.setText("");
                    etTotalAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
                    etTotalAmount.setVisibility(View.VISIBLE);

                    mtvStatic5.setText("Trans. Type: ");
                    mtvStatic5.setVisibility(View.VISIBLE);
                    // Each label starts with the operation letter; runDoTransaction keeps only the
                    // first character, so "D Credit" is sent as "D".
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                            new String[]{"C Debit", "D Credit", "J Discard", "K Duplicata"});
                    msSpinner1.setAdapter(spinnerArrayAdapter);
                    msSpinner1.setVisibility(View.VISIBLE);


                    mtvStatic6.setText("Auth. Type: ");
                    mtvStatic6.setVisibility(View.VISIBLE);
                    spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                            new String[]{"1", "2"});
                    msSpinner2.setAdapter(spinnerArrayAdapter);
                    msSpinner2.setVisibility(View.VISIBLE);
                    // Index 1 pre-selects the second item, "2"; the same default is used for the
                    // CtrlCheque spinner below.
                    msSpinner2.setSelection(1);


                    mtvStatic7.setText("Auth. Required: ");
                    mtvStatic7.setVisibility(View.VISIBLE);
                    spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                            new String[]{"1", "2"});
                    msSpinner3.setAdapter(spinnerArrayAdapter);
                    msSpinner3.setVisibility(View.VISIBLE);
                    msSpinner3.setSelection(1);

                    tvDriverNumber.setText("Driver Number");
                    tvDriverNumber.setVisibility(View.VISIBLE);
                    etDriverNumber.setText("");
                    etDriverNumber.setVisibility(View.VISIBLE);

                    break;
                // The extended form repeats the plain one and adds "I Iso2" to the operations,
                // plus tip, extra and hex-display controls.
                case TEST_TRANSACTION_DO_EX:
                    mtvDescription.setText("Description:\nThe Android device shall be able to do a transaction with " +
                            "extended data on the Bluetooth companion using a payment application.");
                    mtvStatic2.setVisibility(View.VISIBLE);
                    mtvStatic2.setText("Pos Number: ");
                    metStatic2.setText("58");
                    metStatic2.setInputType(InputType.TYPE_CLASS_NUMBER);
                    metStatic2.setVisibility(View.VISIBLE);

                    mtvStatic3.setVisibility(View.VISIBLE);
                    mtvStatic3.setText("Currency Code: ");
                    metStatic3.setText("978");
                    metStatic3.setInputType(InputType.TYPE_CLASS_NUMBER);
                    metStatic3.setVisibility(View.VISIBLE);

                    tvTotalAmount.setVisibility(View.VISIBLE);
                    tvTotalAmount.setText("Amount: ");
                    etTotalAmount.setText("");
                    etTotalAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
                    etTotalAmount.setVisibility(View.VISIBLE);

                    mtvStatic5.setText("Trans. Type: ");
                    mtvStatic5.setVisibility(View.VISIBLE);
                    spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                            new String[]{"C Debit", "D Credit", "I Iso2", "J Discard", "K Duplicata"});
                    msSpinner1.setAdapter(spinnerArrayAdapter);
                    msSpinner1.setVisibility(View.VISIBLE);

                    mtvStatic6.setText("Auth. Type: ");
                    mtvStatic6.setVisibility(View.VISIBLE);
                    spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                            new String[]{"1", "2"});
                    msSpinner2.setAdapter(spinnerArrayAdapter);
                    msSpinner2.setVisibility(View.VISIBLE);
                    msSpinner2.setSelection(1);

                    mtvStatic7.setText("Auth. Required: ");
                    mtvStatic7.setVisibility(View.VISIBLE);
                    spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                            new String[]{"1", "2"});
                    msSpinner3.setAdapter(spinnerArrayAdapter);
                    msSpinner3.setVisibility(View.VISIBLE);
                    msSpinner3.setSelection(1);

                    tvDriverNumber.setText("Driver Number: ");
                    tvDriverNumber.setVisibility(View.VISIBLE);
                    etDriverNumber.setText("");
                    etDriverNumber.setVisibility(View.VISIBLE);

                    tvTipAmount.setText("Tip: ");
                    tvTipAmount.setVisibility(View.VISIBLE);
                    etTipAmount.setText("");
                    etTipAmount.setVisibility(View.VISIBLE);

                    tvExtra.setText("Extra: ");
                    tvExtra.setVisibility(View.VISIBLE);
                    etExtraAmount.setText("");
                    // Only Extra gets numeric input because runDoTransactionEx feeds its text to
                    // Integer.parseInt; tip keeps the layout's default input type.
                    etExtraAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
                    etExtraAmount.setVisibility(View.VISIBLE);

                    // Offered only here because only DoTransactionExTask reads the checkbox.
                    mcbHexa.setVisibility(View.VISIBLE);
                    break;

            }

            setTitle("Payment Screen");
            // The font is needed only once printing starts, so loading it last lets the form
            // appear first.
            mtfStrato = Typeface.createFromAsset(getAssets(), "Strato-linked.ttf");
            btnSubmitRequest.setOnClickListener(btnRunListener);
            // The returned ID is not kept; addTagsForInitialization and addTagsForSale compute it
            // again for each request.
            getDeviceID(this);
        }catch (Exception e){
            String nException = "[Exception in TestActivity:onCreate] \n[" + e.getLocalizedMessage() + "]";
            MainActivity.getInstance().showToast(this,nException, Toast.LENGTH_LONG);
        }
    }

    /**
     * Fallbacks, in order: without READ_PHONE_STATE the ID is "1111111111"; otherwise it is the
     * telephony device ID. If that is null, the Wi-Fi MAC address is used when Wi-Fi is on, and
     * any exception forces "1111111111" and shows a toast. The result is then cut to 10
     * characters: a 15-digit ID keeps its first 10 digits, and a MAC such as "aa:bb:cc:dd:ee:ff"
     * becomes "aa:bb:cc:d".
     */
    public String getDeviceID(Context c) {
        String strDeviceID =  "";
        WifiManager wifiManager = null;
        try {
            TelephonyManager telManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            wifiManager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                strDeviceID = "1111111111";
            }
            else {
                strDeviceID = telManager.getDeviceId();
            }
            // Covers getDeviceId returning null. The fallback is assigned first, so a failure in
            // the Wi-Fi branch below still leaves a 10-character value.
            if(strDeviceID == null){
                strDeviceID = "1111111111";
                // No telephony ID available: fall back to the Wi-Fi MAC address
                try {
                    if (wifiManager.isWifiEnabled()) {
                        strDeviceID = wifiManager.getConnectionInfo().getMacAddress();
                    }else{
                        strDeviceID = "1111111111";
                    }
                }catch (Exception e){
                    // keep the current ID
                }
            }

        }catch (Exception e){
            strDeviceID = "1111111111";
            String nException = "[Exception in TestActivity:getDeviceID] \n[" + e.getLocalizedMessage() + "]";
            MainActivity.getInstance().showToast(c,nException, Toast.LENGTH_LONG);
        }
        // All fallback values are exactly 10 characters, so for them the cut changes nothing.
        return strDeviceID.substring(0, 10);
    }


    /**
     * Unregistering happens before releaseService so the callback is removed while the service is
     * still bound. The shared transaction type is reset to 0 before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "TestActivity: onDestroy");

        if (1 == mReleaseService) {
            if (mCallbackRegistered) {
                mPclService.unregisterCallback(mCallback);
                mCallbackRegistered = false;
            }
            releaseService();
        }
        MainActivity.transactionType = 0;
        super.onDestroy();
    }

    /**
     * Re-checks the companion link each time the screen returns, since it may have changed while
     * the activity was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (isCompanionConnected()) {
            mtvTitle.setText(R.string.swiper_connected);
            mtvTitle.setTextColor(Color.GREEN);
        } else {
            mtvTitle.setText(R.string.swiper_not_connected);
            mtvTitle.setTextColor(Color.RED);
        }
    }

    /**
     * Request code 1 is treated as the signature result. mLastSignature is cleared first, so a
     * cancelled or failed capture submits null and shouldAddSignature later appends nothing
     * instead of an older signature.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("onActivityResult req=%d res=%d", requestCode, resultCode));

        if (1 == requestCode) {
            mLastSignature = null;
            if (resultCode == Activity.RESULT_OK) {
                mLastSignature = data.getParcelableExtra(EXTRA_SIGNATURE_BMP);
            }
            mPclService.submitSignatureWithImage(mLastSignature);
        }
        return;
    }

    // Call the service to run the test.
    protected void runDoTransaction() {
        // Every field comes straight from the form without validation. An empty amount is sent as
        // an empty string here, unlike the "00" the extended sale path substitutes.
        TransactionIn transIn = new TransactionIn();
        TransactionOut transOut = new TransactionOut();

        transIn.setAmount(etTotalAmount.getText().toString());
        transIn.setCurrencyCode(metStatic3.getText().toString());
        transIn.setOperation(msSpinner1.getSelectedItem().toString().substring(0, 1));
        transIn.setTermNum(metStatic2.getText().toString());
        transIn.setAuthorizationType(msSpinner2.getSelectedItem().toString());
        transIn.setCtrlCheque(msSpinner3.getSelectedItem().toString());
        transIn.setUserData1(etDriverNumber.getText().toString());

        Log.d(TAG, "Amount:" + transIn.getAmount() + " Currency:" + transIn.getCurrencyCode()
                + " Operation:" + transIn.getOperation());
        Log.d(TAG, "TermNum:" + transIn.getTermNum() + " AuthoType:" + transIn.getAuthorizationType()
                + " CtrlCheque:" + transIn.getCtrlCheque());
        Log.d(TAG, "UserData:" + transIn.getUserData1());

        mtvStatus.setText("TEST STARTED ...\n");
        mtvResult.setText("");
        // The callback must be registered before the task starts, because the service calls the
        // print and receipt methods while the transaction is still running.
        mPclService.registerCallback(mCallback);
        mCallbackRegistered = true;

        new DoTransactionTask(transIn, transOut).execute();
    }


    /**
     * Tags added: device ID, request type 38, fixed date, time and transaction ID values, and the
     * driver number exactly as typed, even when empty. If one addTAG throws, the tags after it are
     * not added and a toast shows the error.
     */
    private void addTagsForInitialization(String driverNumber){
        try {
            tlv.addTAG(tlv.EXTERNAL_DEVICE_ID, getDeviceID(this));
            tlv.addTAG(tlv.REQUEST_TYPE, 38);
            tlv.addTAG(tlv.TRANSACTION_DATE, "200129");
            tlv.addTAG(tlv.TRANSACTION_TIME, "123800" );
            tlv.addTAG(tlv.TRANSACTION_ID, "2");
            tlv.addTAG(tlv.CASHIER_OR_EMPLOYEE_NUMBER, driverNumber);
        }
        catch (Exception e){
            String nException = "[Exception in TestActivity:addTagsForInitialization] \n[" + e.getLocalizedMessage() + "]";
            MainActivity.getInstance().showToast(this,nException, Toast.LENGTH_LONG);
        }
    }
    /**
     * Same pattern as the initialization tags, but with request type 10, the three amounts and a
     * fixed additional fee of "5". The caller has already replaced empty amounts with "00".
     */
    private void addTagsForSale(String driverNumber, String amount,String tipAmount, String extraAmount){
        try {
            tlv.addTAG(tlv.EXTERNAL_DEVICE_ID, getDeviceID(this));
            tlv.addTAG(tlv.REQUEST_TYPE, 10);
            tlv.addTAG(tlv.FARE_AMOUNT, amount);
            tlv.addTAG(tlv.TIP_AMOUNT, tipAmount);
            tlv.addTAG(tlv.EXTRA_AMOUNT, extraAmount);
            tlv.addTAG(tlv.ADDITIONAL_FEE, "5");
            tlv.addTAG(tlv.TRANSACTION_DATE, "200128");
            tlv.addTAG(tlv.TRANSACTION_TIME, "154300");
            tlv.addTAG(tlv.TRANSACTION_ID, "2");
            tlv.addTAG(tlv.CASHIER_OR_EMPLOYEE_NUMBER, driverNumber);
        }
        catch (Exception e){
            String nException = "[Exception in TestActivity:addTagsForSale] \n[" + e.getLocalizedMessage() + "]";
            MainActivity.getInstance().showToast(this,nException, Toast.LENGTH_LONG);
        }
    }


    // Call the service to run the test.
    protected void runDoTransactionEx(String requestType) {
        try {
            TransactionIn transIn = new TransactionIn();
            TransactionOut transOut = new TransactionOut();



            transIn.setAmount(etTotalAmount.getText().toString());
            transIn.setCurrencyCode(metStatic3.getText().toString());
            transIn.setOperation(msSpinner1.getSelectedItem().toString().substring(0, 1));
            transIn.setTermNum(metStatic2.getText().toString());
            transIn.setAuthorizationType(msSpinner2.getSelectedItem().toString());
            transIn.setCtrlCheque(msSpinner3.getSelectedItem().toString());
            transIn.setUserData1(etDriverNumber.getText().toString());


            // The Extra field is used twice: its number becomes the appNumber argument of the
            // task, and its text becomes the EXTRA_AMOUNT tag. For example, "12" gives appNumber
            // 12 and tag "12", while an empty field gives 0 and "00". Text that is not an integer
            // throws here, is caught below, and no task starts.
            int extDataInWithExtraSize = etExtraAmount.getText().length() == 0 ? 0 : Integer.parseInt(etExtraAmount.getText().toString());
            String strDriverNumber = etDriverNumber.getText().toString();
            String strTotalAmount = etTotalAmount.getText().toString();
            String strTipAmount = etTipAmount.getText().toString();
            String strExtraAmount = etExtraAmount.getText().toString();

            if(requestType.equalsIgnoreCase("Sale")){
                // Empty amounts are sent as "00" and an empty driver number as "", so the sale
                // tags never carry a missing value.
                addTagsForSale(
                        strDriverNumber.isEmpty()? "" : strDriverNumber,
                        strTotalAmount.isEmpty()? "00" : strTotalAmount,
                        strTipAmount.isEmpty()? "00" : strTipAmount,
                        strExtraAmount.isEmpty()? "00" : strExtraAmount
                );
            }
            else {
                addTagsForInitialization(strDriverNumber);
            }


            // Serializes whatever the shared tlv holds at this point into the input buffer.
            byte[] extDataIn = tlv.getByte();

            // 64 * 1024 = 65536 bytes; the task copies this length into extDataOutSize as the
            // starting size.
            byte[] extDataOut = new byte[64 * 1024];  // Max 64kb

            Log.d(TAG, "Amount:" + transIn.getAmount() + " Currency:" + transIn.getCurrencyCode()
                    + " Operation:" + transIn.getOperation());
            Log.d(TAG, "TermNum:" + transIn.getTermNum() + " AuthoType:" + transIn.getAuthorizationType()
                    + " CtrlCheque:" + transIn.getCtrlCheque());
            Log.d(TAG, "UserData:" + transIn.getUserData1());

            mtvStatus.setText("TEST STARTED ...\n");
            mtvResult.setText("");
            // Registered before execute for the same reason as in runDoTransaction: the callbacks
            // arrive while the task is still running.
            mPclService.registerCallback(mCallback);
            mCallbackRegistered = true;

            new DoTransactionExTask(transIn, transOut, extDataInWithExtraSize, extDataIn, extDataOut).execute();


        }
        catch (Exception e){
            String nException = "[Exception in TestActivity:runDoTransactionEx] \n[" + e.getLocalizedMessage() + "]";
            MainActivity.getInstance().showToast(this,nException, Toast.LENGTH_LONG);
        }
    }


    //*********************************************************************************************
    // No test running:
    // Log the event and print it on the screen if text
    //*********************************************************************************************
    private IPclServiceCallback mCallback = new IPclServiceCallback() {
        @Override
        public void shouldFeedPaper(int nLines) {
            try {
                MainActivity.getInstance().showToast(TestActivity.this,"shouldFeedPaper", Toast.LENGTH_SHORT);
                Log.d(TAG, "shouldFeedPaper");
                mtvStatus.setText("Feed Paper: " + nLines + " lines");
                byte[] bLines = new byte[nLines];
                for (int i = 0; i < nLines; i++)
                    bLines[i] = '\n';
                mtvResult.append(new String(bLines));
            }catch (Exception e){
                String nException = "[Exception in TestActivity:shouldFeedPaper] \n[" + e.getLocalizedMessage() + "]";
                MainActivity.getInstance().showToast(TestActivity.this,nException, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void shouldCutPaper() {
            try {
                Log.d(TAG, "shouldCutPaper");
                mtvStatus.setText("Cut Paper");
                MainActivity.getInstance().showToast(TestActivity.this,"shouldCutPaper", Toast.LENGTH_SHORT);

                // Bitmap.createBitmap rejects a width or height of 0, so a field that has not been
                // laid out yet ends in the catch below.
                imageToSend = Bitmap.createBitmap(mtvResult.getWidth(), mtvResult.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(imageToSend);
                mtvResult.draw(canvas);

                if (ContextCompat.checkSelfPermission(TestActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(TestActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        // Show an expanation to the user *asynchronously* -- don't block
                        // this thread waiting for the user's response! After the user
                        // sees the explanation, try again to request the permission.

                    } else {
                        ActivityCompat.requestPermissions(TestActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_WRITE_EXTERNAL_STORAGE);

                        // REQUEST_WRITE_EXTERNAL_STORAGE is an app-defined int constant. The callback method gets the
                        // result of the request.
                    }
                } else {
                    sendImageTo();
                }
            }catch (Exception e){
                String nException = "[Exception in TestActivity:shouldCutPaper] \n[" + e.getLocalizedMessage() + "]";
                MainActivity.getInstance().showToast(TestActivity.this,nException, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void shouldPrintText(String strText, byte ucFont, byte ucAlignement, byte ucXfactor, byte ucYfactor, byte ucUnderline, byte ucBold) {
            try {Log.d(TAG, "shouldPrintText");

                MainActivity.getInstance().showToast(TestActivity.this,"shouldPrintText", Toast.LENGTH_SHORT);

                mtvStatus.setText(String.format("Print Text %s", strText));
                boolean bUnderlined = (ucUnderline == 1);
                String strPolice = "monospace";
                Typeface TypefacePolice = Typeface.DEFAULT;
                Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
                // The field's current text size in pixels is the base that the Y factor multiplies
                // below.
                int athemeTextSize = (int) mtvResult.getTextSize();
                int iStyle = Typeface.NORMAL;
                float scalex = 1.0f;

                if (ucBold == 1) {
                    iStyle = Typeface.BOLD;
                }

                // The family string and the typeface are passed together to CustomTypefaceSpan:
                // code 1 gives "serif" with SANS_SERIF, code 2 gives "sans-serif" with the asset
                // font, and any other code gives "monospace" with DEFAULT.
                switch (ucFont) {
                    case 1:
                        strPolice = "serif";
                        TypefacePolice = Typeface.SANS_SERIF;
                        break;

                    case 2:
                        strPolice = "sans-serif";
                        // Get the custom font from assets directory
                        TypefacePolice = mtfStrato;
                        break;

                    case 0:
                    default:
                        strPolice = "monospace";
                        TypefacePolice = Typeface.DEFAULT;
                        break;
                }

                // A byte matching none of the three constants keeps the ALIGN_NORMAL set above.
                switch (ucAlignement) {
                    case JUSTIFIED_RIGHT:
                        alignment = Layout.Alignment.ALIGN_OPPOSITE;
                        break;

                    case JUSTIFIED_LEFT:
                        alignment = Layout.Alignment.ALIGN_NORMAL;
                        break;

                    case JUSTIFIED_CENTER:
                        alignment = Layout.Alignment.ALIGN_CENTER;
                        break;
                }

                // A Y factor other than 1 or 2 counts as 4, and an X factor other than 1 or 2
                // counts as the top step. scalex equals X divided by Y, so the net width
                // multiplier is the X factor: with Y=4 and X=2 the size is 4x and scalex is 0.5,
                // which gives text 4x tall and 2x wide.
                if (ucYfactor == 1) {
                    // Font Y size * 1
                    if (ucXfactor == 1) {
                        // Font X size * 1
                        scalex = 1.0f;
                    } else if (ucXfactor == 2) {
                        // Font X size * 2
                        scalex = 2.0f;
                    } else {
                        // Font X Size * 4
                        scalex = 4.0f;
                    }
                } else if (ucYfactor == 2) {
                    // Font Y size * 2
                    athemeTextSize *= 2;
                    if (ucXfactor == 1) {
                        // Font X size / 2
                        scalex = 0.5f;
                    } else if (ucXfactor == 2) {
                        // Font X size * 1
                        scalex = 1.0f;
                    } else {
                        // Font X Size * 2
                        scalex = 2.0f;
                    }
                } else {
                    // Font Y size * 4
                    athemeTextSize *= 4;
                    if (ucXfactor == 1) {
                        // Font X size / 4
                        scalex = 0.25f;
                    } else if (ucXfactor == 2) {
                        // Font X size / 2
                        scalex = 0.5f;
                    } else {
                        // Font X size * 1
                        scalex = 1.0f;
                    }
                }

                // The length is read before appending so the spans cover exactly the new text,
                // from lenStart to lenStart + lenText.
                int lenStart = mtvResult.getText().length();
                int lenText = strText.length();

                mtvResult.append(strText);
                Spannable spannableTxtStatus = mtvResult.getText();
                // EXCLUSIVE_EXCLUSIVE keeps each span from growing over text appended by later
                // callbacks, so each print line keeps its own style.
                spannableTxtStatus.setSpan(new StyleSpan(iStyle), lenStart, lenStart + lenText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableTxtStatus.setSpan(new CustomTypefaceSpan(strPolice, TypefacePolice), lenStart, lenStart + lenText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableTxtStatus.setSpan(new AlignmentSpan.Standard(alignment), lenStart, lenStart + lenText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableTxtStatus.setSpan(new ScaleXSpan(scalex), lenStart, lenStart + lenText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableTxtStatus.setSpan(new AbsoluteSizeSpan(athemeTextSize, false), lenStart, lenStart + lenText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (bUnderlined) {
                    spannableTxtStatus.setSpan(new UnderlineSpan(), lenStart, lenStart + lenText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }catch (Exception e){
                String nException = "[Exception in TestActivity:shouldPrintText] \n[" + e.getLocalizedMessage() + "]";
                MainActivity.getInstance().showToast(TestActivity.this,nException, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void shouldPrintRawText(byte[] strText, byte ucCharSet, byte ucFont, byte ucAlignement, byte ucXfactor, byte ucYfactor, byte ucUnderline, byte ucBold) {
            if (ucCharSet == 0x7F) { // Specific code for Cyrillic
                try {
                    MainActivity.getInstance().showToast(TestActivity.this,"shouldPrintRawText", Toast.LENGTH_SHORT);
                    shouldPrintText(new String(strText, "Cp1251"), ucFont, ucAlignement, ucXfactor, ucYfactor, ucUnderline, ucBold);
                } catch (UnsupportedEncodingException e) {
                    String nException = "[Exception in TestActivity:shouldPrintRawText] \n[" + e.getLocalizedMessage() + "]";
                    MainActivity.getInstance().showToast(TestActivity.this,nException, Toast.LENGTH_LONG);
                }
            } else {
                MainActivity.getInstance().showToast(TestActivity.this,"shouldPrintRawText Character set not 127", Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void shouldPrintImage(Bitmap mBmp, byte align) {
            try {
                Log.d(TAG, "shouldPrintImage");

                MainActivity.getInstance().showToast(TestActivity.this,"shouldPrintImage", Toast.LENGTH_SHORT);

                Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
                int lenStart = mtvResult.getText().length();
                mtvResult.append(" \n");
                Spannable spannableTxtStatus = mtvResult.getText();
                switch (align) {
                    case JUSTIFIED_RIGHT:
                        alignment = Layout.Alignment.ALIGN_OPPOSITE;
                        break;

                    case JUSTIFIED_LEFT:
                        alignment = Layout.Alignment.ALIGN_NORMAL;
                        break;

                    case JUSTIFIED_CENTER:
                        alignment = Layout.Alignment.ALIGN_CENTER;
                        break;
                }
                // Both spans cover one character, from lenStart to lenStart + 1, which is the
                // space just appended.
                spannableTxtStatus.setSpan(new ImageSpan(mContext, mBmp), lenStart, lenStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableTxtStatus.setSpan(new AlignmentSpan.Standard(alignment), lenStart, lenStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mtvResult.setText(spannableTxtStatus) ;
            } catch (Exception e) {
                String nException = "[Exception in TestActivity:shouldPrintImage] \n[" + e.getLocalizedMessage() + "]";
                MainActivity.getInstance().showToast(TestActivity.this,nException, Toast.LENGTH_LONG);
            }
        }

        @Override
        public void shouldDoSignatureCapture(int nPosX, int nPosY, int nWidth, int nHeight, int nTimeout) {

        Log.d(TAG, "shouldDoSignatureCapture");
        MainActivity.getInstance().showToast(TestActivity.this,"shouldDoSignatureCapture", Toast.LENGTH_SHORT);

        }

        @Override
        public void signatureTimeoutExceeded() {
            Log.d(TAG, "signatureTimeoutExceeded");
            MainActivity.getInstance().showToast(TestActivity.this,"signatureTimeoutExceeded", Toast.LENGTH_SHORT);

        }

        @Override
        public void shouldAddSignature() {
            try {
                Log.d(TAG, "shouldAddSignature");
                MainActivity.getInstance().showToast(TestActivity.this,"shouldAddSignature", Toast.LENGTH_SHORT);

                // Append the last captured signature as an image
                if (null != mLastSignature) {
                    int lenStart = mtvResult.getText().length();
                    mtvResult.append(" \n");

                    Spannable spannableTxtStatus = mtvResult.getText();

                    spannableTxtStatus.setSpan(new ImageSpan(mContext, mLastSignature), lenStart, lenStart + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mtvResult.setText(spannableTxtStatus) ;
                }
            }catch (Exception e){
                String nException = "[Exception in TestActivity:shouldAddSignature] \n[" + e.getLocalizedMessage() + "]";
                MainActivity.getInstance().showToast(TestActivity.this,nException, Toast.LENGTH_LONG);
            }
        }

        @Override
        public int shouldStartReceipt(byte receiptType) {

            mtvResult.append("******** START RECEIPT ***********\n");
            MainActivity.getInstance().showToast(TestActivity.this,"START RECEIPT", Toast.LENGTH_SHORT);
            switch (receiptType) {
                case 1: // customer receipt
                    mtvResult.append("CUSTOMER\n");
                    break;

                case 0: // merchant receipt
                    mtvResult.append("MERCHANT\n");
                    break;
            }

            return 0;
        }
        @Override
        public int shouldEndReceipt() {
            mtvResult.append("********  END RECEIPT  ***********");
            MainActivity.getInstance().showToast(TestActivity.this,"END RECEIPT", Toast.LENGTH_SHORT);
            return 0;
        }
    };

    // Run a transaction, get the result and update the screen
    class DoTransactionTask extends AsyncTask<Void, Void, Boolean> {
        private TransactionIn transIn;
        private TransactionOut transOut;

        public DoTransactionTask(TransactionIn transIn, TransactionOut transOut) {
            this.transIn = transIn;
            this.transOut = transOut;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            return doTransaction(transIn, transOut);
        }

        @Override
        protected void onPostExecute(Boolean bResult) {
            String strResult = "N/A";

            mtvStatus.setText(Boolean.toString(bResult));
            mTestEndTime = System.currentTimeMillis();
            // Splits the elapsed milliseconds into seconds and a zero-padded millisecond part:
            // 1234 ms prints "1.234s" and 5 ms prints "0.005s".
            mtvStatus.append("\nDuration:" + String.format("%d.%03ds", (mTestEndTime - mTestStartTime) / 1000, (mTestEndTime - mTestStartTime) % 1000));

            // true only means the service call completed; the OK/KO label comes from comparing
            // C3Error with the SUCCESS code's string form.
            if (bResult) {  // NO error. Service Returns TRUE
                if (transOut.getC3Error().equals(TransactionOut.ErrorCode.SUCCESS.toString()))
                    strResult = "Transaction OK";
                else
                    strResult = "Transaction KO";

                mtvResult.setText(strResult + "\n" +
                        "Amount:" + transOut.getAmount() + "\n" +
                        "Currency:" + transOut.getCurrencyCode() + "\n" +
                        "C3Error:" + transOut.getC3Error() + "\n" +
                        "TermNum:" + transOut.getTerminalNumber() + "\n" +
                        "UserData:" + transOut.getUserData() + "\n" +
                        "FFU:" + transOut.getFFU());
            } else {
                // A false result shows only "N/A", since the output fields are not read in that
                // case.
                mtvResult.setText(strResult);
            }
        }
    }

    /**
     * Carries the extended buffers through the background call. extDataOutSize is a one-element
     * long array so its value can be passed in and read back after the call.
     */
    class DoTransactionExTask extends AsyncTask<Void, Void, Boolean> {
        private TransactionIn transIn;
        private TransactionOut transOut;
        private byte[] extDataIn;
        private byte[] extDataOut;
        private long[] extDataOutSize;
        private int appNumber;

        DoTransactionExTask(TransactionIn transIn, TransactionOut transOut, int appNumber, byte[] extDataIn, byte[] extDataOut) {
            this.transIn = transIn;
            this.transOut = transOut;
            this.extDataIn = extDataIn;
            this.extDataOut = extDataOut;
            this.appNumber = appNumber;
            this.extDataOutSize = new long[1];
            // Starts at the full buffer length, 65536 when called from runDoTransactionEx.
            this.extDataOutSize[0] = extDataOut.length;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The whole input array length is passed as the input size.
            return doTransactionEx(transIn, transOut, appNumber, extDataIn, extDataIn.length, extDataOut, extDataOutSize);
        }

        @Override
        protected void onPostExecute(Boolean bResult) {
            try{
                String strResult = "N/A";
                String strExtDataOut;

                mtvStatus.setText(Boolean.toString(bResult));
                mTestEndTime = System.currentTimeMillis();
                mtvStatus.append("\nDuration:" + String.format("%d.%03ds", (mTestEndTime - mTestStartTime) / 1000, (mTestEndTime - mTestStartTime) % 1000));

                if (bResult) {  // NO error. Service Returns TRUE

                    StringBuffer hex = new StringBuffer();
                    // The loop runs to extDataOutSize[0], not to extDataOut.length. That
                    // element starts at the buffer size (65536), and the callee sets it to the
                    // size of the answer through the shared array.
                    for (int i = 0; i < extDataOutSize[0]; i++) {
                        // Integer.toHexString widens a negative byte with its sign, so (byte)0xAB
                        // gives "ffffffab" and is trimmed to "ab"; a small value such as 5 gives
                        // "5" and is padded to "05".
                        String str = Integer.toHexString(extDataOut[i]);
                        if (str.length() > 2)
                            str = str.substring(str.length() - 2);
                        else if (str.length() == 1)
                            str = "0" + str;
                        hex.append(str);
                    }
                    // The answer is shown as hex or as text; the TLV decoder always reads the hex.
                    if (mcbHexa.isChecked())
                        strExtDataOut = hex.toString();
                    else
                        strExtDataOut = new String(extDataOut, 0, (int) extDataOutSize[0]);


                    if (transOut.getC3Error().equals(TransactionOut.ErrorCode.SUCCESS.toString()))
                        strResult = "Transaction OK";
                    else
                        strResult = "Transaction KO";

                    mtvResult.setText(strResult + "\n" +
                            "Amount:" + transOut.getAmount() + "\n" +
                            "Currency:" + transOut.getCurrencyCode() + "\n" +
                            "C3Error:" + transOut.getC3Error() + "\n" +
                            "TermNum:" + transOut.getTerminalNumber() + "\n" +
                            "UserData:" + transOut.getUserData() + "\n" +
                            "FFU:" + transOut.getFFU() + "\n" +
                            "ExtData:" + strExtDataOut);

                    // When the size is 0, both the hex and the text display are empty, so this
                    // branch is skipped and the toast reports "Empty response".
                    if(!strExtDataOut.isEmpty()){
                        JSONObject jsonObject = tlv.decryptHexadecimal(hex.toString());
                        MainActivity.getInstance().showToast(TestActivity.this,jsonObject.toString(), Toast.LENGTH_LONG);
                    }
                    else {
                        MainActivity.getInstance().showToast(TestActivity.this,"Empty response", Toast.LENGTH_LONG);
                    }

                } else {
                    mtvResult.setText(strResult);
                    // The false branch shows "N/A" and a short toast; the hex display and the TLV
                    // decoding are skipped.
                    MainActivity.getInstance().showToast(TestActivity.this,"oDoTransactionExTask:nPostExecute False response", Toast.LENGTH_SHORT);

                }
            }catch (Exception e){
                String nException = "[Exception in TestActivity:DoTransactionExTask:onPostExecute] \n[" + e.getLocalizedMessage() + "]";
                MainActivity.getInstance().showToast(TestActivity.this,nException, Toast.LENGTH_LONG);
            }

        }
    }

    /**
     * Only the exact string "CONNECTED" shows the connected title; any other state, including a
     * different letter case, shows not connected.
     */
    @Override
    public void onStateChanged(String state) {
        if (state.equals("CONNECTED")) {
            mtvTitle.setText(R.string.swiper_connected);
            mtvTitle.setTextColor(Color.GREEN);
        } else {
            mtvTitle.setText(R.string.swiper_not_connected);
            mtvTitle.setTextColor(Color.RED);
        }
    }

    @Override
    void onPclServiceConnected() {
        Log.d(TAG, "onPclServiceConnected");
        if (isCompanionConnected()) {
            mtvTitle.setText(R.string.swiper_connected);
            mtvTitle.setTextColor(Color.GREEN);
        } else {
            mtvTitle.setText(R.string.swiper_not_connected);
            mtvTitle.setTextColor(Color.RED);
        }
    }


    /**
     * Hides the soft keyboard for the clicked view's window before a run starts; a failure only
     * shows a toast.
     */
    private void hideKeyboard(Context c, View v){
        try{
            InputMethodManager imm = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }catch (Exception e){
            String nException = "[Exception in TestActivity:hideKeyboard] \n[" + e.getLocalizedMessage() + "]";
            MainActivity.getInstance().showToast(TestActivity.this,nException, Toast.LENGTH_LONG);
        }
    }
    // Button listener
    private View.OnClickListener btnRunListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideKeyboard(mContext, v);
            mTestStartTime = System.currentTimeMillis();
            switch (MainActivity.transactionType) {
                case TEST_TRANSACTION_DO:
                    runDoTransaction();
                    break;
                case TEST_TRANSACTION_DO_EX:
                    runDoTransactionEx("Sale");
                    break;
                default:
                    break;
            }
        }
    };

}
