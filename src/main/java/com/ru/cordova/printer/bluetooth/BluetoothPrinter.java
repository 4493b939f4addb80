/*
 * Cordova plugin that drives a paired Bluetooth receipt printer. The JavaScript side calls execute
 * with an action name, which lists bonded devices, opens or closes one RFCOMM socket, or writes
 * text, a raster image or raw command bytes to that socket. findBT has to run before connectBT,
 * because it stores the chosen device in mmDevice. connectBT then fills mmSocket and both streams
 * and starts a background reader, and the print methods share that state through fields. The two
 * receipt builders turn a JSON message into UTF-16BE text lines padded to fixed column widths,
 * with amounts formatted by FormatMoney and FormatMoneyRound, and printImage turns base64 image
 * data into 1-bit rows through resizeImage, getBitmapData and encodeYUV420SP.
 */
package com.ru.cordova.printer.bluetooth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is held per plugin instance: one chosen device, one socket, one pair of streams and one
 * reader thread at a time. Each new connect replaces the previous socket rather than adding
 * another.
 */
public class BluetoothPrinter extends CordovaPlugin {

    private static final String LOG_TAG = "BluetoothPrinter";

    /**
     * Filled by findBT from the default adapter. listBT uses a local variable instead, so listing
     * devices never changes this field.
     */
    BluetoothAdapter mBluetoothAdapter;
    /**
     * The open RFCOMM socket. connectBT closes any previous one before creating its replacement,
     * and disconnectBT closes it together with both streams.
     */
    BluetoothSocket mmSocket;
    /**
     * Set by findBT when a bonded device's address matches the requested one. connectBT reads it
     * to create the socket, so a connect only makes sense after a successful findBT in the same
     * plugin instance.
     */
    BluetoothDevice mmDevice;
    /**
     * Every print method writes to this stream. It stays null until the first successful
     * connectBT, so a print before that throws and ends in that method's error callback.
     */
    OutputStream mmOutputStream;
    /**
     * Polled by the reader thread that beginListenForData starts. It is replaced whenever
     * connectBT opens a new socket.
     */
    InputStream mmInputStream;
    /**
     * Reader thread from the last beginListenForData call. connectBT interrupts it before closing
     * the old socket.
     */
    Thread workerThread;
    /**
     * Holds the decoded and resized image only while printImage runs.
     */
    Bitmap bitmap;
    /**
     * Line accumulator for the reader thread, recreated with 1024 bytes on each listener start.
     * readBufferPosition is the next free slot and drops back to 0 at every newline.
     */
    byte[] readBuffer;
    int readBufferPosition;
    int counter;
    /**
     * Volatile because disconnectBT sets it on the calling thread while the reader thread reads it
     * to decide whether to keep looping. The reader also sets it itself when a read fails.
     */
    volatile boolean stopWorker;
    /**
     * Read only by getIsOpen, where either this flag or m_IsOpen counts as an open connection.
     */
    protected boolean m_Reconnecting = false;
    /**
     * Set by a successful connectBT. Cleared after each text print, after a failed print or
     * connect, and by disconnectBT. While it is set, connectBT reports success without opening a
     * new socket.
     */
    protected boolean m_IsOpen = false;
    ProgressDialog progress = null;

    /**
     * Dispatches on the action name. Every known action returns true, so Cordova treats the call
     * as handled and waits for the result on callbackContext; an unknown action returns false.
     * Each called method catches its own exceptions and reports them through the callback, so the
     * IOException handlers here only log. "print" and "printImage" share one path.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("list")) {
            listBT(callbackContext);
            return true;
        }
        else if (action.equals("connect")) {
            // The first argument is the device address. findBT compares it against the bonded
            // devices ignoring case, so "aa:bb..." and "AA:BB..." match the same printer.
            String address = args.getString(0);
            // findBT stores the matching device in mmDevice, and connectBT relies on that. When no
            // bonded device matches, the error names the requested address.
            if (findBT(callbackContext, address)) {
                try {
                    connectBT(callbackContext);
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                }
            } else {
                callbackContext.error("Bluetooth Device Not Found: " + address);
            }

            return true;
        }
        else if (action.equals("disconnect")) {
            try {
                // disconnectBT expects an earlier connect. Without one the null streams throw
                // inside it, and that exception is reported through its own error callback.
                disconnectBT(callbackContext);
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }

            return true;
        }
        else if (action.equals("print") || action.equals("printImage")) {
            try {
                // The argument is a base64 string, either bare or as a data URL. printImage
                // handles both forms.
                printImage(callbackContext,args.getString(0));
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }
            return true;

        }
        else if (action.equals("printText")) {
            try {
                // The argument is the whole receipt as a JSON object in string form. It is parsed
                // inside printText, so malformed JSON comes back as an error callback and never
                // reaches here.
                printText(callbackContext, args.getString(0));
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }
            return true;

        }
        else if (action.equals("printTextOnline")) {
            try {
                // Same JSON message shape as printText, but it uses a 31-column layout and
                // config_footer sections.
                printTextOnline(callbackContext, args.getString(0));
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }
            return true;

        }

        else if (action.equals("printPOSCommand")) {
            try {
                // The command arrives as text of space-separated hex pairs such as "1b 40". It is
                // turned into raw bytes before anything is sent.
                printPOSCommand(callbackContext,hexStringToBytes(args.getString(0)));
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Replies with a JSON array of {address, name} objects, one for each bonded device. It returns
     * an error when there is no adapter or no bonded device. Because it uses a local adapter and
     * no fields, calling it never disturbs an open connection.
     */
    void listBT(CallbackContext callbackContext) {
        BluetoothAdapter mBluetoothAdapter = null;
        String errMsg = null;

        try {

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                errMsg = "No bluetooth adapter available";
                Log.e(LOG_TAG, errMsg);
                callbackContext.error(errMsg);
                return;
            }
            // When Bluetooth is off, the system enable dialog is started but its result is not
            // awaited. The bonded list is read straight away.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.cordova.getActivity().startActivityForResult(enableBluetooth, 0);
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            // An empty bonded set is reported as an error rather than as an empty array.
            if (pairedDevices.size() > 0) {
                JSONArray json = new JSONArray();
                for (BluetoothDevice device : pairedDevices) {
                    // Each device becomes its own JSONObject, so two printers with the same name
                    // still appear as separate entries, told apart by address.
                    HashMap <String, String> map = new HashMap<>();
                    map.put("address",device.getAddress());
                    map.put("name",device.getName());
                    JSONObject jObj = new JSONObject(map);
                    json.put(jObj);
                }
                callbackContext.success(json);
            } else {
                callbackContext.error("No Bluetooth Device Found");
            }

        } catch (Exception e) {
            // Any exception raised while reading the adapter or building the JSON ends here and is
            // returned as an error carrying its message.
            errMsg = e.getMessage();
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }
    }


    // This will find a bluetooth printer device
    boolean findBT(CallbackContext callbackContext, String mac) {

        // Returns true and stores the device in mmDevice on the first bonded device whose address
        // equals mac ignoring case. Returns false when none matches. An exception is reported to
        // the callback as an error and also yields false.
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.e(LOG_TAG, "No bluetooth adapter available");
            }

            // As in listBT, the enable request is fired and the bonded list is read without
            // waiting for the user's answer.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.cordova.getActivity().startActivityForResult(enableBluetooth, 0);
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            // The loop stops at the first match. With no bonded devices it is skipped, and the
            // method falls through to return false.
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getAddress().equalsIgnoreCase(mac) ) {
                        mmDevice = device;
                        Log.d(LOG_TAG, "Bluetooth Device Found: " + mmDevice.getName());
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            String errMsg = e.getMessage();
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }
        return false;
    }
    /**
     * Reports an open connection while either flag is set. connectBT uses it to avoid
     * reconnecting.
     */
    public boolean getIsOpen(){
        if(m_IsOpen || m_Reconnecting){
            return true;
        }
        return false;
    }
    // Tries to open a connection to the bluetooth printer device
    boolean connectBT(CallbackContext callbackContext) throws IOException {
        try {
            // An existing connection is answered with success, and the message names the remote
            // device of the socket already open. No new socket is created, even if findBT has just
            // chosen a different device.
            if(getIsOpen()){
                callbackContext.success("Bluetooth Opened: " + mmSocket.getRemoteDevice().getName());
                return true;
            }
            // The well-known Serial Port Profile UUID. It is used here to open an RFCOMM serial
            // channel to the printer.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
            // the last connection, still open after a print or a failed connect, is let go first
            if (mmSocket != null) {
                // Interrupting the old reader ends its loop, because the loop checks the thread's
                // interrupt flag on every pass.
                if (workerThread != null) {
                    workerThread.interrupt();
                }
                mmSocket.close();
            }
            // connect() blocks the calling thread until the link is up or fails. On failure the
            // catch clears m_IsOpen and sends the error, so the plugin is left marked closed.
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            mmSocket.connect();
            mmOutputStream = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();
            // The flag is set before the listener starts. Later connect calls return early until a
            // print or disconnectBT clears it.
            m_IsOpen = true;
            beginListenForData();

            callbackContext.success("Bluetooth Opened: " + mmDevice.getName());
            return true;
        } catch (Exception e) {
            // Any failure, including a null mmDevice or a refused connection, leaves the plugin
            // marked closed and returns the exception message as an error.
            m_IsOpen =false;
            String errMsg = e.getMessage();
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }

        return false;
    }

    // Reads data coming back from the printer on a background thread,
    // splitting it into lines.
    void beginListenForData() {
        // Has to run after connectBT has set mmInputStream. Each call resets the line buffer and
        // starts a new thread.
        try {
            final Handler handler = new Handler();

            // This is the ASCII code for a newline character
            final byte delimiter = 10;

            // Clearing stopWorker here lets the new reader run even when disconnectBT stopped the
            // previous one.
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {

                    // Polls available() in a tight loop without sleeping. The loop ends on
                    // interrupt, when stopWorker is set, or after a read error.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {
                            int bytesAvailable = mmInputStream.available();
                            // When no bytes are waiting, the loop just goes round again.
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                // Reads exactly the counted bytes into a fresh array on each pass,
                                // then scans them one by one.
                                mmInputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    // A newline (byte 10) closes the current line: the bytes
                                    // gathered so far are copied out and the position is reset.
                                    // The newline itself is never stored.
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        readBufferPosition = 0;
                                    } else if (readBufferPosition < readBuffer.length) {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // After a read error the loop stops for good. Reading only starts
                            // again through a new beginListenForData call.
                            stopWorker = true;
                        }

                    }
                }
            });
            workerThread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints receipts for each entry of the message's content array and writes the text straight
     * to mmOutputStream, so connectBT must have opened the stream first. An entry whose so_lien_in
     * is "print2" gets a short first copy labelled "(Liên 1)" and then a full copy labelled "(Liên
     * 2)". Any other entry gets only the full copy. When all entries are written it pauses two
     * seconds, clears m_IsOpen and reports success. Any exception stops the job where it is and
     * reports the error.
     */
    boolean printText(CallbackContext callbackContext, String msg) throws IOException {
        final Activity activity = this.cordova.getActivity();
        try {
            // Apart from PrinterInit these arrays are empty, so writing them sends no bytes.
            // PrinterInit is the ESC @ initialise command.
            byte[] cc = {};
            byte[] arrayOfByte1 = {};
            byte[] PrinterInit = {0x1B, 0x40};
            byte[] bb3 = {};
            byte[] bbCEN = {};
            byte[] aaPrintAligns1 = {};

            String counstomername = "";
            String title="";
            String titlehead="";
            // The message is a JSON object. Its content field holds a JSON array as text, and each
            // element of that array is itself a JSON object string.
            JSONObject obj = new JSONObject(msg);

            if (obj.has("title")) {
                // The title is upper-cased, ends in CRLF and is repeated at the top of every copy.
                title = obj.getString("title").toUpperCase()+"\r\n";
            }
            if (obj.has("config_footer")) {
                String configFooterText=obj.getString("config_footer");
                if (!configFooterText.equals("null") && configFooterText != "''") {
                    // The footer sections are only parsed here to make sure they are present and valid
                    JSONObject configFooter = new JSONObject(obj.getString("config_footer"));

                    // Each getString in this block throws when its key is missing. A config_footer
                    // that lacks any of these sections therefore aborts the print before a single
                    // byte is written.
                    JSONObject obj2 = new JSONObject(configFooter.getString(""));
                    if (obj2.has("show")) {
                        obj2.getString("show");
                    }

                    JSONObject maVachConfig = new JSONObject(configFooter.getString("maVach"));
                    if (maVachConfig.has("show")) {
                        maVachConfig.getString("show");
                        maVachConfig.getString("label");
                    }

                    JSONObject customerCodeConfig = new JSONObject(configFooter.getString("maKhachHang"));
                    JSONObject obj12 = new JSONObject(configFooter.getString(""));
                    JSONObject obj13 = new JSONObject(configFooter.getString(""));
                    JSONObject obj14 = new JSONObject(configFooter.getString(""));
                    JSONObject resourceTaxConfig = new JSONObject(configFooter.getString("thuetn"));
                    JSONObject footerConfig = new JSONObject(configFooter.getString("footer"));
                }
            }

            // Without a content key nothing is printed, yet the method still pauses, clears
            // m_IsOpen and reports success.
            if (obj.has("content")) {

                String strarray = obj.getString("content");
                JSONArray jsonarray = new JSONArray(strarray);

                // Entries are printed in array order, and each one starts again with printer
                // initialisation.
                for(int i=0; i < jsonarray.length(); i++) {
                    String str1 = "";
                    JSONObject json_data = new JSONObject(jsonarray.getString(i));
                    // Only the exact text "print2" selects the two-copy layout.
                    if (json_data.has("so_lien_in") && json_data.getString("so_lien_in").equals("print2")) {
                        // First copy
                        mmOutputStream.write(PrinterInit);
                        mmOutputStream.write(cc);
                        mmOutputStream.write(bbCEN);
                        if (json_data.has("orgName")) {
                            str1 = json_data.getString("orgName") + "\n";
                            // Every piece of text in this method is encoded as UTF-16BE, two bytes
                            // per character, so a newline goes out as 0x00 0x0A.
                            byte[] titlebytes = str1.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }

                        titlehead="";
                        titlehead+=title;
                        mmOutputStream.write(titlehead.getBytes("utf-16BE"));

                        mmOutputStream.write(arrayOfByte1);
                        mmOutputStream.write(bb3);
                        if (json_data.has("thoi_gian")) {
                            String timeText = "";
                            timeText+=json_data.getString("thoi_gian");
                            byte[] timeBytes = timeText.getBytes("utf-16BE");
                            mmOutputStream.write(timeBytes);
                        }
                        // The copy label is fixed text. The first copy of a two-copy entry says
                        // "(Liên 1)", and every other copy says "(Liên 2)".
                        String thoigian="(Liên 1)\n";
                        byte[] titlebytesthoigian = thoigian.getBytes("utf-16BE");
                        mmOutputStream.write(titlebytesthoigian);

                        mmOutputStream.write(aaPrintAligns1);
                        if (json_data.has("ten_khach_hang")) {
                            counstomername = "";
                            // getTextDataFromJson turns an empty or "0" value into an empty
                            // string, so a missing name still prints as an empty line.
                            counstomername+=getTextDataFromJson(json_data.getString("ten_khach_hang"))+"\n";
                            byte[] titlebytescounstomername = counstomername.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytescounstomername);
                        }

                        if (json_data.has("")){
                            String manote="";
                            manote+=getTextDataFromJson(json_data.getString(""))+"\n";
                            byte[] titlebytes= manote.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }

                        if (json_data.has("")){
                            String mmsokx="";
                            mmsokx+=getTextDataFromJson(json_data.getString(""))+"\n";
                            byte[] titlebytes= mmsokx.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        mmOutputStream.write(bbCEN);
                        if (json_data.has("")){
                            String gcskUNK ="";
                            gcskUNK +=getTextDataFromJson(json_data.getString(""));
                            byte[] titlebytes= gcskUNK.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }

                        if (json_data.has("")){
                            String glchiso ="";
                            glchiso +=getTextDataFromJson(json_data.getString(""))+"\n";
                            byte[] titlebytes= glchiso.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        mmOutputStream.write(aaPrintAligns1);
                        if (json_data.has("")) {
                            String chisomoi = json_data.getString("");
                            String strchisomoi;
                            // An empty value prints as "0", otherwise the trimmed text is printed.
                            if (chisomoi != null && chisomoi != "null" && !chisomoi.isEmpty()) {
                                strchisomoi = chisomoi.trim();
                            } else {
                                strchisomoi = "0";
                            }
                            byte[] titlebytes = ("" + strchisomoi + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        if (json_data.has("tieuthu")) {
                            String tieuthu = "";
                            tieuthu += getTextDataFromJson(json_data.getString("tieuthu")) + "\n";
                            byte[] titlebytes = tieuthu.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        if (json_data.has("thanhTien")) {
                            // An empty or "0" value comes back empty from getTextDataFromJson and
                            // is replaced by "0", so FormatMoney always has a number to parse.
                            String strThanhTien = getTextDataFromJson(json_data.getString("thanhTien"));
                            if (strThanhTien.isEmpty())
                                strThanhTien = "0";
                            String thanhtien = FormatMoney(strThanhTien);
                            // Right-aligns the amount on a 32-column line after an 11-column gap.
                            // A 9-character amount gets 32 - (11 + 9) = 12 spaces. An amount
                            // longer than 21 characters makes the count negative, the loop does
                            // not run, and the line simply runs wider.
                            int spacehas11 = 32 - (11 + thanhtien.length());
                            String getspaced11 = "";
                            for (int j = 0; j < spacehas11; j++) {
                                getspaced11 = getspaced11 + " ";
                            }
                            byte[] titlebytes = ("" + getspaced11 + thanhtien + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        // This amount line is skipped when its value is empty or "0", unlike the
                        // total, which falls back to "0".
                        if (json_data.has("")&& !getTextDataFromJson(json_data.getString("")).isEmpty()) {
                            String otbThang = FormatMoney(getTextDataFromJson(json_data.getString("")));
                            int spacehas11 = 32 - (otbThang.length() + 11);
                            String getspaced11 = "";
                            for (int j = 0; j < spacehas11; j++) {
                                getspaced11 = getspaced11 + " ";
                            }
                            byte[] titlebytes = (""+getspaced11+otbThang + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }

                        if (json_data.has("")&& !getTextDataFromJson(json_data.getString("")).isEmpty()) {
                            String CPDvCTN = FormatMoney(getTextDataFromJson(json_data.getString("")));
                            // Same right alignment to column 32, but it reserves 10 columns
                            // instead of 11.
                            int spacehas9 = 32 - (10 + CPDvCTN.length());
                            String getspaced1 = "";
                            for (int j = 0; j < spacehas9; j++) {
                                getspaced1 = getspaced1 + " ";
                            }
                            byte[] titlebytesa = (""+getspaced1 + CPDvCTN + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytesa);
                        }
                        if (json_data.has("")&& !getTextDataFromJson(json_data.getString("")).isEmpty()) {
                            String spTt = FormatMoney(getTextDataFromJson(json_data.getString("")));
                            int spacehas9 = 32 - (10 + spTt.length());
                            String getspaced9 = "";
                            for (int j = 0; j < spacehas9; j++) {
                                getspaced9 = getspaced9 + " ";
                            }
                            byte[] titlebytes = (""+getspaced9 + spTt + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        if (json_data.has("tongTien")) {
                            String tongtien="";
                            String strTotal = getTextDataFromJson(json_data.getString("tongTien"));
                            if (strTotal.isEmpty())
                                strTotal = "0";
                            tongtien = FormatMoney(strTotal);
                            // "Tổng tiền: " is exactly 11 characters, so reserving 11 puts the
                            // total flush against column 32. A 7-character total gets 32 - (11 +
                            // 7) = 14 spaces.
                            int spacehas11 = 32 - ((tongtien.length()) + 11);
                            String getspaced11 = "";
                            for (int j = 0; j < spacehas11; j++) {
                                getspaced11 = getspaced11 + " ";
                            }
                            String titletongtien = "Tổng tiền: " + getspaced11 + tongtien + "\n";
                            byte[] titlebytestongtien = (""+titletongtien).getBytes("utf-16BE");
                            mmOutputStream.write(titlebytestongtien);
                        }
                        // Feeds blank lines between the first copy and the second.
                        mmOutputStream.write(" \n \n ".getBytes("utf-16BE"));

                        // Second copy
                        mmOutputStream.write(PrinterInit);
                        mmOutputStream.write(cc);
                        mmOutputStream.write(bbCEN);
                        if (json_data.has("orgName")) {
                            str1 = json_data.getString("orgName") + "\n";
                            byte[] titlebytes = str1.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        titlehead="";
                        titlehead+=title;
                        mmOutputStream.write(titlehead.getBytes("utf-16BE"));

                        mmOutputStream.write(arrayOfByte1);
                        mmOutputStream.write(bb3);
                        if (json_data.has("thoi_gian")) {
                            String timeText = "";
                            timeText+=json_data.getString("thoi_gian");
                            byte[] timeBytes = timeText.getBytes("utf-16BE");
                            mmOutputStream.write(timeBytes);
                        }
                        thoigian="(Liên 2)\n";
                        titlebytesthoigian = thoigian.getBytes("utf-16BE");
                        mmOutputStream.write(titlebytesthoigian);

                        mmOutputStream.write(aaPrintAligns1);
                        if (json_data.has("ten_khach_hang")) {
                            counstomername = "";
                            // From here on, the name line ends with CRLF, whereas the first copy
                            // used a bare newline.
                            counstomername+=getTextDataFromJson(json_data.getString("ten_khach_hang"))+"\r\n";
                            byte[] titlebytescounstomername = counstomername.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytescounstomername);
                        }

                        if (json_data.has("")){
                            String manote="";
                            manote+=getTextDataFromJson(json_data.getString(""))+"\n";
                            byte[] titlebytes= manote.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }

                        if (json_data.has("")){
                            String mmsokx="";
                            mmsokx+=getTextDataFromJson(json_data.getString(""))+"\r\n";
                            byte[] titlebytes= mmsokx.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        // The payment method and content lines are fixed text. They appear only in
                        // the full copy, never in the "(Liên 1)" copy.
                        mmOutputStream.write("H\u00ednh thức TT: Tiền mặt \n".getBytes("utf-16BE"));
                        mmOutputStream.write("Nội dung: Thanh toán tiền nước \n".getBytes("utf-16BE"));
                        mmOutputStream.write(bbCEN);
                        if (json_data.has("")){
                            String gcskUNK ="";
                            gcskUNK +=getTextDataFromJson(json_data.getString(""));
                            byte[] titlebytes= gcskUNK.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }

                        if (json_data.has("")){
                            String glchiso ="";
                            glchiso +=getTextDataFromJson(json_data.getString(""))+"\n";
                            byte[] titlebytes= glchiso.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        mmOutputStream.write(aaPrintAligns1);
                        if (json_data.has("")) {
                            String chisomoi = json_data.getString("");
                            String strchisomoi;
                            if (chisomoi != null && chisomoi != "null" && !chisomoi.isEmpty()) {
                                strchisomoi = chisomoi.trim();
                            } else {
                                strchisomoi = "0";
                            }
                            byte[] titlebytes = ("" + strchisomoi + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        mmOutputStream.write("\n".getBytes("utf-16BE"));
                        mmOutputStream.write("".getBytes("utf-16BE"));
                        // hoadonchitiet is a string holding a JSON array of row objects. A row is
                        // printed only when it has soLuong, thanhTien and the third checked field;
                        // other rows are skipped silently.
                        if (json_data.has("hoadonchitiet")) {
                            String str = json_data.getString("hoadonchitiet");
                            JSONArray jsonarrayhoadonchitiet = new JSONArray(str);
                            Boolean dhoadonchitiet= false;
                            for (int j=0; j < jsonarrayhoadonchitiet.length(); j++) {
                                String string1 = jsonarrayhoadonchitiet.getString(j);
                                JSONObject jsonhoadonchitiet = new JSONObject(string1);
                                if (jsonhoadonchitiet.has("soLuong")&&jsonhoadonchitiet.has("")&&jsonhoadonchitiet.has("thanhTien")) {
                                    String soluongtieuthu = jsonhoadonchitiet.getString("soLuong");
                                    // The unit price is rounded to three decimals by
                                    // FormatMoneyRound, while the row amount goes through
                                    // FormatMoney without rounding.
                                    String dongiaxutinh = FormatMoneyRound(jsonhoadonchitiet.getString(""));
                                    String thanhtienhoadonct = FormatMoney(jsonhoadonchitiet.getString("thanhTien"));
                                    // Parsing thanhTien as a double throws on non-numeric text,
                                    // which aborts the whole print partway through.
                                    Double dthanhtienhoadonct = Double.parseDouble(jsonhoadonchitiet.getString("thanhTien"));
                                    String dataStr = "";
                                    // Columns are left-padded to 6, 11 and 13 characters with "|"
                                    // between them, 32 characters in all when nothing overflows.
                                    // convert_buffer_space never truncates, so a longer value
                                    // pushes the line wider. For example, quantity "12" becomes
                                    // four spaces followed by "12".
                                    dataStr = convert_buffer_space(soluongtieuthu,6)+ "|" + convert_buffer_space(dongiaxutinh,11) + "|"+ convert_buffer_space(thanhtienhoadonct,13);

                                    // Only the first row gets an extra leading space, which makes
                                    // it 33 characters wide; the later rows stay at 32.
                                    if (!dhoadonchitiet) {
                                        dataStr = " "+dataStr +"\n";
                                        byte[] titlebytesdataStr = dataStr.getBytes("utf-16BE");
                                        mmOutputStream.write(titlebytesdataStr);
                                        dhoadonchitiet=true;

                                    } else {
                                        dataStr +="\n";
                                        byte[] titlebytesdataStr = dataStr.getBytes("utf-16BE");
                                        mmOutputStream.write(titlebytesdataStr);
                                    }
                                }
                            }

                        }
                        mmOutputStream.write("".getBytes("utf-16BE"));

                        if (json_data.has("")&& !getTextDataFromJson(json_data.getString("")).isEmpty()) {
                            String otbThang = FormatMoney(getTextDataFromJson(json_data.getString("")));
                            int spacehas11 = 32 - ((otbThang.length()) + 11);
                            String getspaced11 = "";
                            for (int j = 0; j < spacehas11; j++) {
                                getspaced11 = getspaced11 + " ";
                            }
                            byte[] titlebytes = (""+getspaced11+otbThang + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        if (json_data.has("")&& !getTextDataFromJson(json_data.getString("")).isEmpty()) {
                            String spTt = FormatMoney(getTextDataFromJson(json_data.getString("")));
                            int spacehas9 = 32 - (10 + spTt.length());
                            String getspaced9 = "";
                            for (int j = 0; j < spacehas9; j++) {
                                getspaced9 = getspaced9 + " ";
                            }
                            byte[] titlebytes = (""+getspaced9 + spTt + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }

                        if (json_data.has("")&& !getTextDataFromJson(json_data.getString("")).isEmpty()) {
                            String PhxlyTTong = FormatMoney(getTextDataFromJson(json_data.getString("")));
                            int spacehas10 = 32 - (10 + PhxlyTTong.length());
                            String getspaced10 = "";
                            for (int j = 0; j < spacehas10; j++) {
                                getspaced10 = getspaced10 + " ";
                            }
                            byte[] titlebytes = (""+getspaced10 + PhxlyTTong + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        if (json_data.has("tongTien")) {
                            String tongtien="";
                            String strTotal = getTextDataFromJson(json_data.getString("tongTien"));
                            if (strTotal.isEmpty())
                                strTotal = "0";
                            tongtien = FormatMoney(strTotal);
                            int spacehas11 = 32 - ((tongtien.length()) + 11);
                            String getspaced11 = "";
                            for (int j = 0; j < spacehas11; j++) {
                                getspaced11 = getspaced11 + " ";
                            }
                            String titletongtien = "Tổng tiền: " + getspaced11 + tongtien + "\n";
                            byte[] titlebytestongtien = (""+titletongtien).getBytes("utf-16BE");
                            mmOutputStream.write(titlebytestongtien);
                        }
                        if (json_data.has("doc_tien_bang_chu")){
                            str1 ="";
                            str1 +=getTextDataFromJson(json_data.getString("doc_tien_bang_chu"))+ "\r\n";
                            byte[] titlebytes= str1.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        if (json_data.has("address")){
                            str1 ="";
                            str1 +=getTextDataFromJson(json_data.getString("address"))+ "\r\n";
                            byte[] titlebytes= str1.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        if (json_data.has("")){
                            str1 ="";
                            str1 +=getTextDataFromJson(json_data.getString(""))+ "\r\n";
                            byte[] titlebytes= str1.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }

                        // The printed date is the phone's current time, formatted day first with
                        // the default locale. It is labelled "Ngày ".
                        Date date = new Date();
                        String temString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
                        str1 = temString +"\r\n";
                        mmOutputStream.write(("Ngày " +str1).getBytes("utf-16BE"));
                        if (json_data.has("nhanvienthu")){
                            str1 ="";
                            str1 +=getTextDataFromJson(json_data.getString("nhanvienthu"))+ "\r\n";
                            byte[] titlebytes= str1.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        // The footer value is printed exactly as given, without a trailing
                        // newline.
                        if (json_data.has("val_configfooter")) {
                            str1 = "";
                            str1 +=getTextDataFromJson(json_data.getString("val_configfooter"));
                            byte[] titlebytes= str1.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        mmOutputStream.write("".getBytes("utf-16BE"));
                    }
                    else{
                        // Single-copy layout. It matches the full "(Liên 2)" copy of the two-copy
                        // branch line for line, including the payment lines, detail table, totals,
                        // date and footer.
                        mmOutputStream.write(PrinterInit);
                        mmOutputStream.write(cc);
                        mmOutputStream.write(bbCEN);
                        if (json_data.has("orgName")) {
                            str1 = json_data.getString("orgName") + "\n";
                            byte[] titlebytes = str1.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        titlehead="";
                        titlehead+=title;
                        mmOutputStream.write(titlehead.getBytes("utf-16BE"));

                        mmOutputStream.write(arrayOfByte1);
                        mmOutputStream.write(bb3);
                        if (json_data.has("thoi_gian")) {
                            String timeText = "";
                            timeText+=json_data.getString("thoi_gian");
                            byte[] timeBytes = timeText.getBytes("utf-16BE");
                            mmOutputStream.write(timeBytes);
                        }
                        String thoigian="(Liên 2)\n";
                        byte[] titlebytesthoigian = thoigian.getBytes("utf-16BE");
                        mmOutputStream.write(titlebytesthoigian);

                        mmOutputStream.write(aaPrintAligns1);

                        if (json_data.has("ten_khach_hang")) {
                            counstomername = "";
                            counstomername+=getTextDataFromJson(json_data.getString("ten_khach_hang"))+"\r\n";
                            byte[] titlebytescounstomername = counstomername.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytescounstomername);
                        }

                        if (json_data.has("")){
                            String manote="";
                            manote+=getTextDataFromJson(json_data.getString(""))+"\n";
                            byte[] titlebytes= manote.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }

                        if (json_data.has("")){
                            String mmsokx="";
                            mmsokx+=getTextDataFromJson(json_data.getString(""))+"\r\n";
                            byte[] titlebytes= mmsokx.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        mmOutputStream.write("H\u00ednh thức TT: Tiền mặt \n".getBytes("utf-16BE"));
                        mmOutputStream.write("Nội dung: Thanh toán tiền nước \n".getBytes("utf-16BE"));
                        mmOutputStream.write(bbCEN);
                        if (json_data.has("")){
                            String gcskUNK ="";
                            gcskUNK +=getTextDataFromJson(json_data.getString(""));
                            byte[] titlebytes= gcskUNK.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }

                        if (json_data.has("")){
                            String glchiso ="";
                            glchiso +=getTextDataFromJson(json_data.getString(""))+"\n";
                            byte[] titlebytes= glchiso.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        mmOutputStream.write(aaPrintAligns1);
                        if (json_data.has("")) {
                            String chisomoi = json_data.getString("");
                            String strchisomoi;
                            if (chisomoi != null && chisomoi != "null" && !chisomoi.isEmpty()) {
                                strchisomoi = chisomoi.trim();
                            } else {
                                strchisomoi = "0";
                            }
                            byte[] titlebytes = ("" + strchisomoi + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        mmOutputStream.write("\n".getBytes("utf-16BE"));
                        mmOutputStream.write("".getBytes("utf-16BE"));

                        if (json_data.has("hoadonchitiet")) {
                            String str = json_data.getString("hoadonchitiet");
                            JSONArray jsonarrayhoadonchitiet = new JSONArray(str);
                            Boolean dhoadonchitiet= false;
                            for (int j=0; j < jsonarrayhoadonchitiet.length(); j++) {
                                String string1 = jsonarrayhoadonchitiet.getString(j);
                                JSONObject jsonhoadonchitiet = new JSONObject(string1);
                                if (jsonhoadonchitiet.has("soLuong")&&jsonhoadonchitiet.has("")&&jsonhoadonchitiet.has("thanhTien")) {
                                    String soluongtieuthu = jsonhoadonchitiet.getString("soLuong");
                                    String dongiaxutinh = FormatMoneyRound(jsonhoadonchitiet.getString(""));
                                    String thanhtienhoadonct = FormatMoney(jsonhoadonchitiet.getString("thanhTien"));
                                    Double dthanhtienhoadonct = Double.parseDouble(jsonhoadonchitiet.getString("thanhTien"));
                                    String dataStr = "";
                                    dataStr = convert_buffer_space(soluongtieuthu,6)+ "|" + convert_buffer_space(dongiaxutinh,11) + "|"+ convert_buffer_space(thanhtienhoadonct,13);

                                    if (!dhoadonchitiet) {
                                        dataStr = " "+dataStr +"\n";
                                        byte[] titlebytesdataStr = dataStr.getBytes("utf-16BE");
                                        mmOutputStream.write(titlebytesdataStr);
                                        dhoadonchitiet=true;

                                    } else {
                                        dataStr +="\n";
                                        byte[] titlebytesdataStr = dataStr.getBytes("utf-16BE");
                                        mmOutputStream.write(titlebytesdataStr);
                                    }
                                }
                            }

                        }
                        mmOutputStream.write("".getBytes("utf-16BE"));

                        if (json_data.has("")&& !getTextDataFromJson(json_data.getString("")).isEmpty()) {
                            String otbThang = FormatMoney(getTextDataFromJson(json_data.getString("")));
                            int spacehas11 =32 - ((otbThang.length()) + 11);
                            String getspaced11 = "";
                            for (int j = 0; j < spacehas11; j++) {
                                getspaced11 = getspaced11 + " ";
                            }
                            byte[] titlebytes = (""+getspaced11 +otbThang + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }

                        if (json_data.has("")&& !getTextDataFromJson(json_data.getString("")).isEmpty()) {
                            String spTt = FormatMoney(getTextDataFromJson(json_data.getString("")));
                            int spacehas9 = 32 - (10 + spTt.length());
                            String getspaced9 = "";
                            for (int j = 0; j < spacehas9; j++) {
                                getspaced9 = getspaced9 + " ";
                            }
                            byte[] titlebytes = (""+getspaced9 + spTt + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }

                        if (json_data.has("")&& !getTextDataFromJson(json_data.getString("")).isEmpty()) {
                            String PhxlyTTong = FormatMoney(getTextDataFromJson(json_data.getString("")));
                            int spacehas10 = 32 - (10 + PhxlyTTong.length());
                            String getspaced10 = "";
                            for (int j = 0; j < spacehas10; j++) {
                                getspaced10 = getspaced10 + " ";
                            }
                            byte[] titlebytes = (""+getspaced10 + PhxlyTTong + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        if (json_data.has("tongTien")) {
                            String tongtien="";
                            String strTotal = getTextDataFromJson(json_data.getString("tongTien"));
                            if (strTotal.isEmpty())
                                strTotal = "0";
                            tongtien = FormatMoney(strTotal);
                            int spacehas11 = 32 - ((tongtien.length()) + 11);
                            String getspaced11 = "";
                            for (int j = 0; j < spacehas11; j++) {
                                getspaced11 = getspaced11 + " ";
                            }
                            String titletongtien = "Tổng tiền: " + getspaced11 + tongtien + "\n";
                            byte[] titlebytestongtien = titletongtien.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytestongtien);
                        }

                        if (json_data.has("doc_tien_bang_chu")){
                            str1 ="";
                            str1 +=getTextDataFromJson(json_data.getString("doc_tien_bang_chu"))+ "\r\n";
                            byte[] titlebytes= str1.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        if (json_data.has("address")){
                            str1 ="";
                            str1 +=getTextDataFromJson(json_data.getString("address"))+ "\r\n";
                            byte[] titlebytes= str1.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        if (json_data.has("")){
                            str1 ="";
                            str1 +=getTextDataFromJson(json_data.getString(""))+ "\r\n";
                            byte[] titlebytes= str1.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }

                        Date date = new Date();
                        String temString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
                        str1 = temString +"\r\n";
                        mmOutputStream.write(("Ngày " +str1).getBytes("utf-16BE"));
                        if (json_data.has("nhanvienthu")){
                            str1 ="";
                            str1 +=getTextDataFromJson(json_data.getString("nhanvienthu"))+ "\r\n";
                            byte[] titlebytes= str1.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        if (json_data.has("val_configfooter")) {
                            str1 = "";
                            str1 +=getTextDataFromJson(json_data.getString("val_configfooter"));
                            byte[] titlebytes= str1.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                        mmOutputStream.write("".getBytes("utf-16BE"));
                    }
                }
            }

            // Blocks the calling thread for two seconds after the last write, before success is
            // reported.
            Thread.sleep(2000);
            // Clearing m_IsOpen means the next connect closes this socket and opens a fresh one
            // instead of reusing it.
            m_IsOpen = false;
            callbackContext.success("Data Sent");
            return true;
        } catch (Exception e) {
            String errMsg = e.getMessage();
            // The error message is also shown as a long Toast. m_IsOpen is cleared so that the
            // next connect starts with a fresh socket.
            Toast.makeText(activity.getApplicationContext(),errMsg , Toast.LENGTH_LONG).show();
            m_IsOpen = false;
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }
        return false;
    }
    /**
     * Prints one receipt per entry of the message's content array, laid out for 31 columns. The
     * optional sections come from config_footer: each is parsed once before the loop and stays
     * null when its key is absent. A section that is present with a show field goes through its
     * own label path; a null section falls back to a fixed caption. Zero-price rows in the detail
     * table are counted rather than listed. Like printText, it writes UTF-16BE text, pauses two
     * seconds, clears m_IsOpen and reports success, and any exception aborts the job.
     */
    boolean printTextOnline(CallbackContext callbackContext, String msg) throws IOException {
        final Activity activity = this.cordova.getActivity();
        try {
            // Apart from PrinterInit, the ESC @ initialise command, these arrays are empty and
            // writing them sends nothing.
            byte[] cc = {};
            byte[] bbCEN = {};
            byte[] PrinterInit = {0x1B, 0x40};
            byte[] last_input = {};
            byte[] bbLEFT = {};
            byte[] bb3 = {};

            String title="";
            JSONObject obj = new JSONObject(msg);

            if (obj.has("title")) {
                // The title is upper-cased and ends with a bare newline, unlike the CRLF used in
                // printText.
                title = obj.getString("title").toUpperCase();
                title+="\n";
            }

            // Settings read from config_footer
            String showMaVach="";
            String maVachLabel="";
            String sttgt="";
            String paymentMethod="";
            JSONObject customerCodeConfig = null;
            JSONObject billingPeriodConfig = null;
            JSONObject resourceTaxConfig = null;
            JSONObject sectionFive = null;
            JSONObject sectionSix = null;
            JSONObject sectionSeven = null;
            JSONObject totalBeforeDeductionConfig = null;
            JSONObject drainageFeeConfig = null;
            JSONObject wasteFeeConfig = null;
            JSONObject footerConfig = null;

            // config_footer is skipped when missing or when it holds the text "null". Otherwise it
            // must parse as JSON, and each section inside it is a JSON object stored as a string.
            if (obj.has("config_footer") && !obj.getString("config_footer").equals("null")) {
                JSONObject configFooter = new JSONObject(obj.getString("config_footer"));
                if (configFooter.has("")) {
                    JSONObject obj2 = new JSONObject(configFooter.getString(""));
                    if (obj2.has("show")) {
                        sttgt = obj2.getString("show");
                    }
                }
                // maVach carries a show flag and a label. The label later decides between a QR
                // code and a barcode.
                if (configFooter.has("maVach")) {
                    JSONObject maVachConfig = new JSONObject(configFooter.getString("maVach"));
                    if (maVachConfig.has("show")) {
                        showMaVach = maVachConfig.getString("show");
                        maVachLabel = maVachConfig.getString("label");
                    }
                }
                if (configFooter.has("maKhachHang")) {
                    customerCodeConfig = new JSONObject(configFooter.getString("maKhachHang"));
                }
                if (configFooter.has("")) {
                    sectionSix = new JSONObject(configFooter.getString(""));
                }
                if (configFooter.has("")) {
                    sectionSeven = new JSONObject(configFooter.getString(""));
                }
                if (configFooter.has("")) {
                    sectionFive = new JSONObject(configFooter.getString(""));
                }
                if (configFooter.has("thuetn")) {
                    resourceTaxConfig = new JSONObject(configFooter.getString("thuetn"));
                }
                if (configFooter.has("phithai")) {
                    wasteFeeConfig = new JSONObject(configFooter.getString("phithai"));
                }
                if (configFooter.has("phithoatnuoc")) {
                    drainageFeeConfig = new JSONObject(configFooter.getString("phithoatnuoc"));
                }
                if (configFooter.has("")) {
                    billingPeriodConfig = new JSONObject(configFooter.getString(""));
                }
                if (configFooter.has("tongtientruocgiamtru")) {
                    totalBeforeDeductionConfig = new JSONObject(configFooter.getString("tongtientruocgiamtru"));
                }
                if (configFooter.has("footer")) {
                    footerConfig = new JSONObject(configFooter.getString("footer"));
                }
                if (configFooter.has("hinhthucthanhtoan")) {
                    JSONObject paymentMethodConfig = new JSONObject(configFooter.getString("hinhthucthanhtoan"));
                    if (paymentMethodConfig.has("show") && paymentMethodConfig.getString("show") == "true") {
                        paymentMethod = paymentMethodConfig.getString("label");
                    }
                }
            }

            if (obj.has("content")) {

                String strarray = obj.getString("content");
                JSONArray jsonarray = new JSONArray(strarray);

                // Each entry starts again with printer initialisation, so the settings of one
                // receipt do not carry over into the next.
                for(int i=0; i < jsonarray.length(); i++) {
                    String str1 = "";
                    JSONObject json_data = new JSONObject(jsonarray.getString(i));
                    mmOutputStream.write(PrinterInit);
                    mmOutputStream.write(cc);
                    mmOutputStream.write(bbLEFT);
                    if (json_data.has("orgName")) {
                        str1 = json_data.getString("orgName") + "\n";

                        byte[] titlebytes = str1.getBytes("utf-16BE");
                        mmOutputStream.write(titlebytes);
                    }

                    mmOutputStream.write(title.getBytes("utf-16BE"));

                    mmOutputStream.write(bbCEN);

                    // The date caption is built here but printed near the end, after the totals.
                    // It takes the phone's current day, the month (getMonth counts from zero,
                    // hence the +1) and the year from Calendar.
                    Date date = new Date();
                    String formattedDate = "";
                    formattedDate ="Ngày ";
                    formattedDate +=date.getDate();
                    formattedDate +=" tháng ";
                    formattedDate +=date.getMonth() +1;
                    formattedDate +="";
                    formattedDate +=Calendar.getInstance().get(Calendar.YEAR);
                    formattedDate+="\n";
                    mmOutputStream.write(bbCEN);
                    mmOutputStream.write("".getBytes("utf-16BE"));
                    mmOutputStream.write(cc);
                    // The month line needs both keys. Each value passes through
                    // getTextDataFromString, so an empty value or "0" prints as an empty part
                    // around the "/".
                    if (json_data.has("thang") && json_data.has("")){
                        String thang="";
                        thang+=getTextDataFromString(json_data.getString("thang"));
                        thang+="/";
                        thang+=getTextDataFromString(json_data.getString(""))+"\n";
                        mmOutputStream.write(thang.getBytes("utf-16BE"));
                    }
                    if(!showMaVach.isEmpty() && showMaVach!="null" && showMaVach =="true") {
                        mmOutputStream.write(bbCEN);
                        if (json_data.has("maKhachHang") && !getTextDataFromString(json_data.getString("maKhachHang")).isEmpty()) {

                            // A label containing "qrcode" prints the customer code as a QR code.
                            // Any other label prints it as a barcode, which keeps only the last 10
                            // characters.
                            if (maVachLabel.indexOf("qrcode") != -1) {
                                PrintQRCode(getTextDataFromString(json_data.getString("maKhachHang")));
                            }else{
                                PrintBarCode(getTextDataFromString(json_data.getString("maKhachHang")));
                            }

                        }

                    }
                    mmOutputStream.write(last_input);
                    mmOutputStream.write(bbCEN);
                    mmOutputStream.write(bb3);
                    if (json_data.has("tenKhachHang")) {

                        mmOutputStream.write("Khách hàng: ".getBytes("utf-16BE"));
                        mmOutputStream.write(cc);
                        String counstomername= getTextDataFromString(json_data.getString("tenKhachHang"))+"\n";
                        byte[] titlebytescounstomername = counstomername.getBytes("utf-16BE");
                        mmOutputStream.write(titlebytescounstomername);
                        mmOutputStream.write(bbCEN);

                    }
                    // When this section applies, its own label is used as the caption before the
                    // customer code.
                    if (customerCodeConfig!= null && customerCodeConfig.has("show")) {
                        String showCustomerCode = customerCodeConfig.getString("show");
                        if (!showCustomerCode.isEmpty() && showCustomerCode != "null" && showCustomerCode == "true"
                                && json_data.has("maKhachHang") && !getTextDataFromString(json_data.getString("maKhachHang")).isEmpty()) {
                            String counstomername_code= "";
                            counstomername_code= customerCodeConfig.getString("label") + ": ";
                            mmOutputStream.write(counstomername_code.getBytes("utf-16BE"));
                            mmOutputStream.write(cc);

                            counstomername_code= getTextDataFromString(json_data.getString("maKhachHang")) + "\n";
                            byte[] titlebytescounstomername_code = counstomername_code.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytescounstomername_code);
                            mmOutputStream.write(bbCEN);
                        }
                    }

                    if (json_data.has("")){
                        String manote="";
                        manote+=getTextDataFromString(json_data.getString(""))+"\n";
                        byte[] titlebytes= manote.getBytes("utf-16BE");
                        mmOutputStream.write(titlebytes);
                    }

                    // The phone number line is skipped when the value is empty or "0".
                    if (json_data.has("soDienThoai") && !getTextDataFromString(json_data.getString("soDienThoai")).isEmpty()){
                        String dienthoai="";
                        dienthoai+=getTextDataFromString(json_data.getString("soDienThoai"))+"\n";
                        byte[] titlebytesdienthoai= dienthoai.getBytes("utf-16BE");
                        mmOutputStream.write(titlebytesdienthoai);
                    }

                    if(!sttgt.isEmpty() && sttgt!="null" && sttgt=="true"){
                        if (json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()){
                            String mmsokx="";
                            mmsokx+=getTextDataFromString(json_data.getString(""))+"\n";
                            byte[] titlebytesmmsokx= mmsokx.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytesmmsokx);
                        }
                    }
                    if (json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()){
                        String gcskUNK ="";
                        gcskUNK +=getTextDataFromString(json_data.getString(""))+" - "+getTextDataFromString(json_data.getString(""))+"\n";
                        byte[] titlebytesgcskUNK= gcskUNK.getBytes("utf-16BE");
                        mmOutputStream.write(titlebytesgcskUNK);
                    }
                    if(paymentMethod != ""){
                        mmOutputStream.write(("H\u00ecnh thức TT: "+paymentMethod+" \n").getBytes("utf-16BE"));
                    }else{
                        mmOutputStream.write("H\u00ecnh thức TT: Tiền mặt \n".getBytes("utf-16BE"));
                    }

                    if(billingPeriodConfig!=null && billingPeriodConfig.has("show") ) {
                        String showBillingPeriod = billingPeriodConfig.getString("show");
                        if (!showBillingPeriod.isEmpty() && showBillingPeriod != "null" && showBillingPeriod == "true") {
                            // A missing start or end value becomes an empty string, and the two
                            // values are printed joined with no separator between them.
                            String ngaydauky = json_data.has("ngaydauky_in") ? json_data.getString("ngaydauky_in") : "";
                            String ngaycuoiky;
                            if (json_data.has("")) {
                                ngaycuoiky = json_data.getString("");
                            } else {
                                ngaycuoiky = "";
                            }
                            String dataStr = "" + ngaydauky + "" + ngaycuoiky + " \n";
                            byte[] titlebytesngaydauky = dataStr.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytesngaydauky);
                        }
                    }
                    if(json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()) {
                        String strghichu="";
                        strghichu+=getTextDataFromString(json_data.getString(""))+"\n";
                        byte[] titlebytesstrghichu= strghichu.getBytes("utf-16BE");
                        mmOutputStream.write(titlebytesstrghichu);
                    }
                    if(json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()) {
                        String strghichu="";
                        strghichu+=getTextDataFromString(json_data.getString(""))+"\n";
                        byte[] titlebytesstrghichu= strghichu.getBytes("utf-16BE");
                        mmOutputStream.write(titlebytesstrghichu);
                    }

                    mmOutputStream.write("\n".getBytes("utf-16BE"));
                    mmOutputStream.write(bbLEFT);
                    // The pair is printed only when at least one of the two values differs from
                    // "0". getTextDataFromStringByNotZero first turns missing or empty values into
                    // "0".
                    if(json_data.has("") && json_data.has("") && (!getTextDataFromStringByNotZero(json_data.getString("")).equals("0") ||  !getTextDataFromStringByNotZero(json_data.getString("")).equals("0"))) {
                        String strstrold= "";
                        strstrold += getTextDataFromStringByNotZero(json_data.getString(""));
                        byte[] titlebytes = strstrold.getBytes("utf-16BE");
                        mmOutputStream.write(titlebytes);
                        String strstrnew = "  CS cuối cũ: ";
                        strstrnew += getTextDataFromStringByNotZero(json_data.getString(""))+"\n";

                        byte[] titlebytestrnew= strstrnew.getBytes("utf-16BE");
                        mmOutputStream.write(titlebytestrnew);
                    }

                    if(json_data.has("")) {
                        String oldPK= "";
                        oldPK+= getTextDataFromString(json_data.getString(""));
                        byte[] oldPK_bytes = oldPK.getBytes("utf-16BE");
                        mmOutputStream.write(oldPK_bytes);
                    }

                    if(json_data.has("")) {
                        String oldPK= "";
                        oldPK+= getTextDataFromString(json_data.getString(""))+"\n";
                        byte[] oldPK_bytes = oldPK.getBytes("utf-16BE");
                        mmOutputStream.write(oldPK_bytes);
                    }
                    mmOutputStream.write("".getBytes("utf-16BE"));
                    mmOutputStream.write(bb3);
                    // hasFreeRows, freeQuantity and freeRowLabel collect the zero-price rows.
                    // totalnumber sums thanhTien over the priced rows only, using BigDecimal so
                    // that decimal amounts add exactly.
                    Boolean hasFreeRows=false;
                    BigDecimal totalnumber = BigDecimal.ZERO;
                    int freeQuantity;
                    String freeRowLabel;
                    if(json_data.has("") && json_data.getString("")!=null) {
                        String str = json_data.getString("");
                        JSONArray jsonarrayhoadonchitiet = new JSONArray(str);
                        freeRowLabel="";
                        freeQuantity=0;
                        String table_data="";

                        for (int j = 0; j < jsonarrayhoadonchitiet.length(); j++) {
                            String string1 = jsonarrayhoadonchitiet.getString(j);
                            JSONObject jsonhoadonchitiet = new JSONObject(string1);

                            if (jsonhoadonchitiet.has("soLuong") && jsonhoadonchitiet.has("") && jsonhoadonchitiet.has("thanhTien")) {
                                // A unit price that parses to zero marks the row as free. A
                                // non-numeric price throws and aborts the print.
                                Float price_check =Float.parseFloat(jsonhoadonchitiet.getString(""));
                                if(price_check==0) {
                                    // Free rows are only counted and their label printed below
                                    freeQuantity += Integer.parseInt(jsonhoadonchitiet.getString("soLuong"));
                                    hasFreeRows=true;
                                    freeRowLabel = jsonhoadonchitiet.getString("") + "\n";
                                }else {
                                    String soluongtieuthu = jsonhoadonchitiet.getString("soLuong");
                                    String dongiaxutinh = FormatMoneyRound(jsonhoadonchitiet.getString(""));
                                    String thanhtienhoadonct = FormatMoney(jsonhoadonchitiet.getString("thanhTien"));
                                    totalnumber=totalnumber.add(new BigDecimal(jsonhoadonchitiet.getString("thanhTien")));

                                    // Priced rows use columns of 6, 11 and 12 characters with "|"
                                    // separators, which is 31 characters when no value overflows.
                                    table_data += convert_buffer_space(soluongtieuthu, 6);
                                    table_data += "|";
                                    table_data += convert_buffer_space(dongiaxutinh, 11);
                                    table_data += "|";
                                    table_data += convert_buffer_space(thanhtienhoadonct, 12) + "\n";
                                }

                            }
                        }
                        // All priced rows are written in a single write after the loop finishes.
                        mmOutputStream.write(table_data.getBytes("utf-16BE"));
                    } else {
                        freeRowLabel="";
                        freeQuantity=0;
                    }
                    mmOutputStream.write("".getBytes("utf-16BE"));
                    // With free rows, the summary reads "used-free=net" followed by the priced
                    // total. For example, used "25" with 10 free units gives "25-10=15", and the
                    // total is left-padded to 31 - 8 = 23 columns so that the line ends at column
                    // 31.
                    if(hasFreeRows){
                        if(json_data.has("")) {
                            String tieuthu = getTextDataFromString(json_data.getString(""));
                            String otbCcmNopSH = "";
                            otbCcmNopSH += tieuthu;
                            otbCcmNopSH += "-";
                            otbCcmNopSH += freeQuantity;
                            otbCcmNopSH+="=";
                            // When the used value is empty, the net prints as 0. Otherwise the
                            // used value must parse as an int, or the print aborts.
                            if(tieuthu.isEmpty()){
                                otbCcmNopSH +="0";
                            }else {
                                otbCcmNopSH += Integer.parseInt(tieuthu)-freeQuantity;
                            }
                            String totalMoney = FormatMoney("" + totalnumber);
                            // Padding the summary to its own length leaves it unchanged. If the
                            // summary reached 31 characters, the width for the total would be 0,
                            // which convert_buffer_space treats as 10. A negative width means no
                            // padding.
                            String streturn = convert_buffer_space(otbCcmNopSH, otbCcmNopSH.length());
                            streturn += convert_buffer_space(totalMoney, 31 - otbCcmNopSH.length()) + "\n";
                            mmOutputStream.write(streturn.getBytes("utf-16BE"));
                        }
                        mmOutputStream.write(bb3);
                        mmOutputStream.write(cc);
                        // The label of the last free row is printed after the summary line.
                        mmOutputStream.write(freeRowLabel.getBytes("utf-16BE"));
                    }else {

                        mmOutputStream.write(bb3);
                        if (json_data.has("")) {
                            // Without free rows, the summary is this value padded to 6 columns
                            // plus the priced total padded to 25, 31 columns in all. With no
                            // detail array at all, the total is formatted from zero.
                            String otbCcmNopSH = getTextDataFromString(json_data.getString(""));
                            String totalMoney = FormatMoney("" + totalnumber);

                            String streturn = convert_buffer_space(otbCcmNopSH, 6);
                            streturn += convert_buffer_space(totalMoney, 25) + "\n";
                            mmOutputStream.write(streturn.getBytes("utf-16BE"));
                        }
                    }
                    mmOutputStream.write(bbCEN);

                    // When the section object exists with a show field, its label path is used.
                    // Otherwise the fixed caption "Thuế tài nguyên: ", which is 17 characters
                    // long, is printed with the amount right-aligned at column 31.
                    if(resourceTaxConfig!=null && resourceTaxConfig.has("show")){
                        String showThue = resourceTaxConfig.getString("show");
                        if (!showThue.isEmpty() && showThue!="null" && showThue=="true"
                                && json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()){
                            String spTt = resourceTaxConfig.getString("label")+": ";
                            String spTtValue = FormatMoney(getTextDataFromString(json_data.getString("")));
                            // Pads between the label and the amount so the line ends at column 31.
                            // A 20-character label with a 7-character amount gets 31 - (20 + 7) =
                            // 4 spaces.
                            int spacehas9 = 31 - (spTt.length() + spTtValue.length());
                            String getspaced9 = "";
                            for (int j = 0; j < spacehas9; j++) {
                                getspaced9 = getspaced9 + " ";
                            }
                            byte[] titlebytes = (spTt + getspaced9 + spTtValue + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                    }else if (json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()){
                        String spTt = FormatMoney(getTextDataFromString(json_data.getString("")));
                        int spacehas9 = 31 - (17 + spTt.length());
                        String getspaced9 = "";
                        for (int j = 0; j < spacehas9; j++) {
                            getspaced9 = getspaced9 + " ";
                        }
                        byte[] titlebytes = ("Thuế tài nguyên: " + getspaced9 + spTt + "\n").getBytes("utf-16BE");
                        mmOutputStream.write(titlebytes);
                    }
                    if(sectionFive!=null && sectionFive.has("show") ) {
                        String showSectionFive = sectionFive.getString("show");
                        if (!showSectionFive.isEmpty() && showSectionFive != "null" && showSectionFive == "true"
                                && json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()){
                            String spPhi = sectionFive.getString("label")+": ";
                            String spPhiValue = FormatMoney(getTextDataFromString(json_data.getString("")));
                            int spacehas10 = 31 - (spPhi.length() + spPhiValue.length());
                            String getspaced10 = "";
                            for (int j = 0; j < spacehas10; j++) {
                                getspaced10 = getspaced10 + " ";
                            }
                            byte[] titlebytes = (spPhi + getspaced10 + spPhiValue + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                    }else if(json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()) {
                        String PhxlyTTong = FormatMoney(getTextDataFromString(json_data.getString("")));
                        // This fallback reserves 15 columns before the amount. The fallbacks below
                        // reserve 10 or 16.
                        int spacehas10 = 31 - (15 + PhxlyTTong.length());
                        String getspaced10 = "";
                        for (int j = 0; j < spacehas10; j++) {
                            getspaced10 = getspaced10 + " ";
                        }
                        byte[] titlebytes = (""+getspaced10 + PhxlyTTong + "\n").getBytes("utf-16BE");
                        mmOutputStream.write(titlebytes);
                    }


                    if(sectionSix!=null && sectionSix.has("show") ) {
                        String showSectionSix = sectionSix.getString("show");
                        if (!showSectionSix.isEmpty() && showSectionSix != "null" && showSectionSix == "true"
                                && json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()){
                            String spPhi = sectionSix.getString("label")+": ";
                            String spPhiValue = FormatMoney(getTextDataFromString(json_data.getString("")));
                            int spacehas10 = 31 - (spPhi.length() + spPhiValue.length());
                            String getspaced10 = "";
                            for (int j = 0; j < spacehas10; j++) {
                                getspaced10 = getspaced10 + " ";
                            }
                            byte[] titlebytes = (spPhi + getspaced10 + spPhiValue + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                    }else if(json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()) {
                        String PhxlyTTong = FormatMoney(getTextDataFromString(json_data.getString("")));
                        int spacehas10 = 31 - (10 + PhxlyTTong.length());
                        String getspaced10 = "";
                        for (int j = 0; j < spacehas10; j++) {
                            getspaced10 = getspaced10 + " ";
                        }
                        byte[] titlebytes = (""+getspaced10 + PhxlyTTong + "\n").getBytes("utf-16BE");
                        mmOutputStream.write(titlebytes);
                    }
                    if(sectionSeven!=null && sectionSeven.has("show") ) {
                        String showSectionSeven = sectionSeven.getString("show");
                        if (!showSectionSeven.isEmpty() && showSectionSeven != "null" && showSectionSeven == "true"
                                && json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()){
                            String spPhi = sectionSeven.getString("label")+": ";
                            String spPhiValue = FormatMoney(getTextDataFromString(json_data.getString("")));
                            int spacehas10 = 31 - (spPhi.length() + spPhiValue.length());
                            String getspaced10 = "";
                            for (int j = 0; j < spacehas10; j++) {
                                getspaced10 = getspaced10 + " ";
                            }
                            byte[] titlebytes = (spPhi + getspaced10 + spPhiValue + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                    }else if(json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()) {
                        String PhxlyTTong = FormatMoney(getTextDataFromString(json_data.getString("")));
                        int spacehas10 = 31 - (10 + PhxlyTTong.length());
                        String getspaced10 = "";
                        for (int j = 0; j < spacehas10; j++) {
                            getspaced10 = getspaced10 + " ";
                        }
                        byte[] titlebytes = (""+getspaced10 + PhxlyTTong + "\n").getBytes("utf-16BE");
                        mmOutputStream.write(titlebytes);
                    }


                    if(wasteFeeConfig!=null && wasteFeeConfig.has("show") ) {
                        String showWasteFee = wasteFeeConfig.getString("show");
                        if (!showWasteFee.isEmpty() && showWasteFee != "null" && showWasteFee == "true"
                                && json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()){
                            // When the total-before-deduction section also passes its own show
                            // check, its line is printed ahead of the waste fee line.
                            if(totalBeforeDeductionConfig!=null && totalBeforeDeductionConfig.has("show") ) {
                                String showTotalBeforeDeduction = totalBeforeDeductionConfig.getString("show");
                                if (!showTotalBeforeDeduction.isEmpty() && showTotalBeforeDeduction != "null" && showTotalBeforeDeduction == "true") {
                                    BigDecimal totalBeforeDeduction = BigDecimal.ZERO;
                                    // The sum uses BigDecimal on two values that default to "0"
                                    // when missing. For example, 120000 and 35000.5 add up to
                                    // 155000.5, which is then formatted. Non-numeric text throws
                                    // here.
                                    totalBeforeDeduction=totalBeforeDeduction.add( new BigDecimal(getTextDataFromStringByNotZero(json_data.getString(""))));
                                    totalBeforeDeduction=totalBeforeDeduction.add( new BigDecimal(getTextDataFromStringByNotZero(json_data.getString("tongTien"))));

                                    String spPhi = totalBeforeDeductionConfig.getString("label")+": ";
                                    String spPhiValue = FormatMoney(totalBeforeDeduction+"");

                                    int spacehas10 = 31 - (spPhi.length() + spPhiValue.length());
                                    String getspaced10 = "";
                                    for (int j = 0; j < spacehas10; j++) {
                                        getspaced10 = getspaced10 + " ";
                                    }
                                    byte[] titlebytes = (spPhi + getspaced10 + spPhiValue + "\n").getBytes("utf-16BE");
                                    mmOutputStream.write(titlebytes);
                                }
                            }
                            String spPhi = wasteFeeConfig.getString("label")+": ";
                            String spPhiValue = FormatMoney(getTextDataFromString(json_data.getString("")));
                            int spacehas10 = 31 - (spPhi.length() + spPhiValue.length());
                            String getspaced10 = "";
                            for (int j = 0; j < spacehas10; j++) {
                                getspaced10 = getspaced10 + " ";
                            }
                            byte[] titlebytes = (spPhi + getspaced10 + spPhiValue + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                    }else if(json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()) {
                        String PhxlyTTong = FormatMoney(getTextDataFromString(json_data.getString("")));
                        int spacehas10 = 31 - (10 + PhxlyTTong.length());
                        String getspaced10 = "";
                        for (int j = 0; j < spacehas10; j++) {
                            getspaced10 = getspaced10 + " ";
                        }
                        byte[] titlebytes = (""+getspaced10 + PhxlyTTong + "\n").getBytes("utf-16BE");
                        mmOutputStream.write(titlebytes);
                    }


                    if(drainageFeeConfig!=null && drainageFeeConfig.has("show") ) {
                        String showDrainageFee = drainageFeeConfig.getString("show");
                        if (!showDrainageFee.isEmpty() && showDrainageFee != "null" && showDrainageFee == "true"
                                && json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()){
                            String spPhi = drainageFeeConfig.getString("label")+": ";
                            String spPhiValue = FormatMoney(getTextDataFromString(json_data.getString("")));
                            int spacehas10 = 31 - (spPhi.length() + spPhiValue.length());
                            String getspaced10 = "";
                            for (int j = 0; j < spacehas10; j++) {
                                getspaced10 = getspaced10 + " ";
                            }
                            byte[] titlebytes = (spPhi + getspaced10 + spPhiValue + "\n").getBytes("utf-16BE");
                            mmOutputStream.write(titlebytes);
                        }
                    }else if(json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()) {
                        String PhxlyTTong = FormatMoney(getTextDataFromString(json_data.getString("")));
                        // This fallback reserves 16 columns before the amount.
                        int spacehas10 = 31 - (16 + PhxlyTTong.length());
                        String getspaced10 = "";
                        for (int j = 0; j < spacehas10; j++) {
                            getspaced10 = getspaced10 + " ";
                        }
                        byte[] titlebytes = (""+getspaced10 + PhxlyTTong + "\n").getBytes("utf-16BE");
                        mmOutputStream.write(titlebytes);
                    }

                    mmOutputStream.write(bb3);
                    mmOutputStream.write(cc);
                    if (json_data.has("tongTien")) {
                        // The total is right-aligned at column 31 after the 11-character "Tổng
                        // tiền: " caption. A 9-character total gets 31 - (11 + 9) = 11 spaces.
                        String tongtien = FormatMoney(getTextDataFromString(json_data.getString("tongTien")));
                        int spacehas11 = 31 - (11 + tongtien.length());
                        String getspaced11 = "";
                        for (int j = 0; j < spacehas11; j++) {
                            getspaced11 = getspaced11 + " ";
                        }
                        String titletongtien = "Tổng tiền: " + getspaced11 + tongtien + "\n";
                        byte[] titlebytestongtien = (""+titletongtien).getBytes("utf-16BE");
                        mmOutputStream.write(titlebytestongtien);
                    }

                    if (json_data.has("tongTienBangChu")){
                        str1 ="";
                        str1 +=getTextDataFromString(json_data.getString("tongTienBangChu"))+ "\n";
                        byte[] titlebytes= str1.getBytes("utf-16BE");
                        mmOutputStream.write(titlebytes);
                    }
                    mmOutputStream.write(bbCEN);

                    // The date caption built at the start of the entry is printed here, indented
                    // by four spaces.
                    mmOutputStream.write(("    " + formattedDate).getBytes("utf-16BE"));

                    if (json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()){
                        str1 ="";
                        str1 +=getTextDataFromString(json_data.getString(""))+ "\n";
                        byte[] titlebytes= str1.getBytes("utf-16BE");
                        mmOutputStream.write(titlebytes);
                    }
                    if (json_data.has("") && !getTextDataFromString(json_data.getString("")).isEmpty()){
                        str1 ="";
                        str1 +=getTextDataFromString(json_data.getString(""))+ "\n";
                        byte[] titlebytes= str1.getBytes("utf-16BE");
                        mmOutputStream.write(titlebytes);
                    }

                    // The footer text comes from config_footer rather than from the entry, so the
                    // same footer repeats on every receipt of the job.
                    if(footerConfig!= null && footerConfig.has("show") && footerConfig.has("value")){
                        String showFooter = footerConfig.getString("show");
                        if (!showFooter.isEmpty() && showFooter != "null" && showFooter == "true"){
                            str1 = "";
                            str1 +=footerConfig.getString("value")+ "\n";

                            byte[] titlebytesv1 = str1.getBytes("utf-16BE");
                            mmOutputStream.write(titlebytesv1);
                        }
                    }

                    mmOutputStream.write("".getBytes("utf-16BE"));
                }
            }

            // The same closing as printText: a two-second blocking pause, then m_IsOpen is cleared
            // so the next connect opens a new socket.
            Thread.sleep(2000);
            m_IsOpen = false;
            callbackContext.success("Data Sent");
            return true;
        } catch (Exception e) {
            String errMsg = e.getMessage();
            Toast.makeText(activity.getApplicationContext(),errMsg , Toast.LENGTH_LONG).show();
            m_IsOpen = false;
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }
        return false;
    }
    /**
     * Returns the trimmed text, or an empty string when the input is null, empty or exactly "0".
     * The check runs before trimming, so " 0 " comes back as "0" while "   " comes back empty.
     */
    private String getTextDataFromString(String data){
        String value = "";
        try {
            if (data != null && data != "null" && !data.isEmpty() && !data.equals("0"))
                value= data.trim();
        }
        catch (Exception e){
            value = "";
        }

        return value;
    }
    /**
     * Works like getTextDataFromString but uses "0" as the default, so callers can pass the result
     * to BigDecimal or compare it with "0". Here an input of "0" passes through as "0".
     */
    private String getTextDataFromStringByNotZero(String data){
        String value = "0";
        try {
            if (data != null && data != "null" && !data.isEmpty())
                value= data.trim();
        }
        catch (Exception e){
            value = "0";
        }
        return value;
    }
    /**
     * Writes a CODE128 barcode command for the customer code and keeps only its last 10
     * characters: "KH0012345678" becomes "0012345678". The four leading arrays are empty and send
     * nothing. Exceptions are rethrown to the caller, which aborts the receipt.
     */
    public void PrintBarCode(String input_ma_kh) throws IOException {
        try {
            byte[] PrintBarcodeSuccess = {};
            byte[] printformat = {};
            byte[] AlignCenter = {};
            byte[] AlignLeft = {};
            mmOutputStream.write(printformat);
            mmOutputStream.write(AlignCenter);
            mmOutputStream.write(AlignLeft);
            mmOutputStream.write(PrintBarcodeSuccess);

            // Barcode header followed by at most the last 10 characters of the code
            byte[] code128Header = {0x1D, 0x6B, 0x49, 0x00, 0x7B, 0x42};
            int barcode_length=input_ma_kh.length();
            if (barcode_length>10) {

                input_ma_kh=input_ma_kh.substring(barcode_length-10, barcode_length);
            }
            // Each character is cut down to its low 8 bits, so non-ASCII characters lose their
            // high bits.
            byte[] barcodeAscii = stringToBytesASCII(input_ma_kh);
            // Byte 3 holds the data length and also counts the two code-set bytes at indices 4 and
            // 5. Ten characters therefore give 12.
            code128Header[3] = (byte) (barcodeAscii.length + 2);

            // Six header bytes followed by the code, so a 10-character code makes a 16-byte
            // buffer.
            byte [] code128Buffer = new byte[barcodeAscii.length + 6];
            System.arraycopy(code128Header, 0, code128Buffer, 0, 6);
            System.arraycopy(barcodeAscii, 0, code128Buffer, 6, barcodeAscii.length);
            mmOutputStream.write(code128Buffer);
        }catch (Exception e){
            throw e;
        }
    }
    /**
     * Casts each char to a byte, keeping only the low 8 bits. 'A' (65) stays 65, while a char
     * above 255 wraps around.
     */
    public static byte[] stringToBytesASCII(String str){
        char[] buffer = str.toCharArray();
        byte[] b = new byte[buffer.length];
        for (int i = 0; i < b.length; i ++){
            b[i] = (byte) buffer[i];
        }

        return b;
    }
    /**
     * Sets the QR module size from the single byte at index 7. This is one of the ESC/POS GS ( k
     * commands.
     */
    public void sendQRModuleWidthCmd(byte moduleSize) throws IOException{
        byte[] cmd = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x00};
        cmd[7] = moduleSize;
        mmOutputStream.write(cmd);
    }

    /**
     * For example, a 300-character message stores 47 in byte 3 and 1 in byte 4, since 303 = 1 ×
     * 256 + 47. The data follows the header, encoded with the platform's default charset.
     */
    public void sendQRCodeData(String message) throws IOException{
        byte[] msgBytes = {0x1D, 0x28, 0x6B, 0x00, 0x00, 0x31, 0x50, 0x30};
        byte[] tempBytes = message.getBytes();
        // Data length (plus 3) as low and high byte
        msgBytes[3] = (byte) ((message.length() + 3) % 256);
        msgBytes[4] = (byte) ((message.length() + 3) / 256);
        mmOutputStream.write(msgBytes);
        mmOutputStream.write(tempBytes);
    }

    /**
     * Tells the printer to print the QR symbol stored by sendQRCodeData, so it has to come after
     * the data.
     */
    public void sendQRPrintCmd() throws IOException{
        byte[] msgBytes = new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30};
        mmOutputStream.write(msgBytes);
    }

    /**
     * The array is empty, so this call writes nothing.
     */
    public void sendAlignCmd() throws IOException {
        byte[] msgBytes = new byte[]{};
        mmOutputStream.write(msgBytes);
    }

    /**
     * The array is empty, so this call writes nothing.
     */
    public void reset() throws IOException {
        byte[] msgBytes = new byte[]{};
        mmOutputStream.write(msgBytes);
    }

    /**
     * Runs the QR sequence in order: module size 4, data, alignment, print, reset. Exceptions are
     * passed back to the caller.
     */
    public void PrintQRCode(String qrcode_content) throws IOException {
        try{
            byte moduleSize = 0x04;
            sendQRModuleWidthCmd(moduleSize);
            sendQRCodeData(qrcode_content);
            sendAlignCmd();
            sendQRPrintCmd();
            reset();

        }catch (Exception exeption){
            throw exeption;
        }
    }

    // print a bitmap image
    boolean printImage(CallbackContext callbackContext, String msg) throws IOException {
        // Accepts either a data URL or bare base64. Everything up to and including the first comma
        // is dropped; with no comma, indexOf gives -1 and the whole string is decoded.
        try {
            byte[] decodedBytes = Base64.decode(msg.substring(msg.indexOf(",") + 1), Base64.DEFAULT);
            // decodeByteArray returns null for data it cannot decode. The getHeight call that
            // follows then throws, and the catch below reports the error.
            bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            int mHeight = bitmap.getHeight();

            // Fits the image to 384 pixels across, which getBitmapData then packs as 48 bytes per
            // row.
            bitmap = resizeImage(bitmap, 384, mHeight);

            byte[] data = getBitmapData(bitmap);
            bitmap.recycle();

            // The image goes out in one write. Unlike the text methods, this does not pause and
            // leaves m_IsOpen as it was.
            mmOutputStream.write(data);
            callbackContext.success("Data Sent");
            return true;

        } catch (Exception e) {
            String errMsg = e.getMessage();
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }
        return false;
    }

    /**
     * Writes the bytes unchanged. Before any connect the stream is null, and the resulting
     * exception is returned as an error.
     */
    boolean printPOSCommand(CallbackContext callbackContext, byte[] buffer) throws  IOException {
        try {
            mmOutputStream.write(buffer);
            Log.d(LOG_TAG,"Data Sent");
            callbackContext.success("Data Sent");
            return true;

        } catch (Exception e) {
            String errMsg = e.getMessage();
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }
        return false;
    }

    // disconnect bluetooth printer.
    boolean disconnectBT(CallbackContext callbackContext) throws IOException {
        try {
            // stopWorker lets the reader thread leave its loop. The streams are closed first and
            // then the socket. m_IsOpen is cleared only after all three closes succeed; any
            // failure goes to the error callback.
            stopWorker = true;
            mmOutputStream.close();
            mmInputStream.close();
            mmSocket.close();
            m_IsOpen = false;
            callbackContext.success("Bluetooth Disconnect");
            return true;

        } catch (Exception e) {
            String errMsg = e.getMessage();
            Log.e(LOG_TAG, errMsg);
            e.printStackTrace();
            callbackContext.error(errMsg);
        }
        return false;
    }

    public byte[] getText(String textString){
        byte[] result = null;
        try {
            result = textString.getBytes("");
        } catch (UnsupportedEncodingException e) {
            // If the named charset is not supported, the text is encoded with the platform's
            // default charset instead.
            result = textString.getBytes();
        }
        return result;
    }


    // Parses space separated hex byte pairs, e.g. "1b 40"
    public static byte[] hexStringToBytes(String hexString) {
        // The input is lower-cased and then split on single spaces. The first two characters of
        // each part form one byte, so "1B 40" gives 0x1B, 0x40. Extra characters in a part are
        // ignored, and a part shorter than two characters, including the empty part left by a
        // double space, throws ArrayIndexOutOfBoundsException.
        String[] hexParts = hexString.toLowerCase().split(" ");
        final byte[] byteArray = new byte[hexParts.length];
        for (int i = 0; i < hexParts.length; i++) {
            char[] hexChars = hexParts[i].toCharArray();
            // A non-hex character gives -1 from charToByte, which sets every bit of the byte when
            // ORed in.
            int high = charToByte(hexChars[0]) << 4;
            byteArray[i] = (byte) (charToByte(hexChars[1]) | high);
        }

        return byteArray;
    }

    /**
     * Returns the position of c in the lower-case hex digits, from 0 to 15, or -1 when c is not
     * one of them.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789abcdef".indexOf(c);
    }
    /**
     * The same rule as getTextDataFromString: trimmed text, or an empty string for null, empty or
     * exactly "0" input.
     */
    private String getTextDataFromJson(String data){
        String value = "";
        try {
            if (data != null && data != "null" && !data.isEmpty() && !data.equals("0"))
                value= data.trim();
        }
        catch (Exception e){
            value = "";
        }

        return value;
    }

    /**
     * Left-pads txtvalue with spaces to length characters and never truncates it; a length of 0
     * means 10. For example, ("12", 6) gives four spaces followed by "12", while ("1234567", 6) is
     * returned as it is. A null value becomes the text "null".
     */
    private String convert_buffer_space(String txtvalue, int length) {
        String def_value = "";
        String txtvalue2 = txtvalue + "";
        if (length == 0) {
            length = 10;
        }
        if (txtvalue2.length() >= length) {
            return txtvalue2;
        } else {
            int change_space = length - txtvalue2.length();
            for (int i = 0; i < change_space; i++) {
                def_value += " ";
            }
            return def_value + txtvalue2;
        }
    }
    /**
     * Returns Amount when it is at least longdefault characters long, and an empty string
     * otherwise.
     */
    private String Calcult_Space_money(String Amount, int longdefault) {
        if (longdefault <= Amount.length()) {
            return Amount;
        }
        return "";
    }

    /**
     * Formats the integer part with a currency formatter for the root locale, then strips every
     * character except digits, commas and dots. A fraction other than "0" is appended after a
     * comma exactly as written. So "1500.50" gives the formatted 1500 plus ",50", while "1500.0"
     * and "1500" give only the formatted 1500. The integer part is parsed as an int, so values
     * outside the int range throw.
     */
    private String FormatMoney(String Amount) {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(new Locale("", ""));
        String result = "";
        if (Amount != "" && Amount != "null") {
            BigDecimal totalnumber = BigDecimal.ZERO;
            // Adding to BigDecimal.ZERO routes the text through BigDecimal, so "+12" becomes "12".
            // A non-numeric amount throws NumberFormatException here.
            String totalnumbr = "" + totalnumber.add(new BigDecimal(Amount));
            String arraystr[] = totalnumbr.split("\\.");
            if (arraystr.length == 2) {
                int divide = Integer.parseInt(arraystr[0]);
                if (!arraystr[1].equals("0")) {
                    result = (numberFormat.format(divide).replaceAll("[^0-9,.]+", "") + "," + arraystr[1]);
                } else {
                    result = numberFormat.format(divide).replaceAll("[^0-9,.]+", "");
                }
            } else {
                int divide = Integer.parseInt(Amount);
                result = numberFormat.format(divide).replaceAll("[^0-9,.]+", "");
            }
        }
        return result;
    }

    /**
     * Rounds to three decimals first: 1234.5678 becomes 1234.568 and is printed as the formatted
     * 1234 followed by ",568". The input is parsed as a double, so non-numeric text throws.
     */
    private String FormatMoneyRound(String Amount) {
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance(new Locale("", ""));
        Double valueround = Math.round(Double.parseDouble(Amount) * 1000.0) / 1000.0;
        String totalnumbr = "" + valueround;
        String arraystr[] = totalnumbr.split("\\.");
        if (arraystr.length == 2) {
            int divide = Integer.parseInt(arraystr[0]);
            if (!arraystr[1].equals("0")) {
                return (numberFormat.format(divide).replaceAll("[^0-9,.]+", "") + "," + arraystr[1]);
            } else {
                return numberFormat.format(divide).replaceAll("[^0-9,.]+", "");
            }
        } else {
            int divide = Integer.parseInt(Amount);
            return numberFormat.format(divide).replaceAll("[^0-9,.]+", "");
        }
    }

    /**
     * Rounds to the given number of decimal places by scaling with a power of ten and applying
     * Math.round, so halves go up: round(2.5, 0) gives 3.0. A negative number of places throws
     * IllegalArgumentException.
     */
    public double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Runs the same resize and packing steps as printImage, but returns the bytes instead of
     * writing them. The passed bitmap is recycled.
     */
    public byte[] getImage(Bitmap myBitmap) {
        int mHeight = myBitmap.getHeight();
        myBitmap = resizeImage(myBitmap, 384, mHeight);

        byte[] data = getBitmapData(myBitmap);
        myBitmap.recycle();

        return data;
    }

    // Scales wider images down to the given width; narrower ones are centered on a white canvas
    private static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Wider images keep their aspect ratio, so a 768 by 400 image is scaled by 0.5 to 384 by
        // 200.
        if (width > w) {
            float scale = (float) w / width;

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            return Bitmap.createBitmap(bitmap, 0, 0, width,
                    height, matrix, true);
        }
        // Images of equal or smaller width get 24 extra white rows at the bottom and are centred
        // across w. A 200-pixel-wide image is drawn at x = (384 - 200) / 2 = 92, and a 384-wide
        // image at x = 0.
        height += 24;
        Bitmap resizedBitmap = Bitmap.createBitmap(w, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(resizedBitmap);
        Paint paint = new Paint();
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, (w - width) / 2, 0.0F, paint);
        return resizedBitmap;
    }

    // Packs the image into 1-bit rows, each prefixed with a 4 byte line header
    public static byte[] getBitmapData(Bitmap bitmap) {
        // Returns null for a null bitmap. Each row occupies width / 8 bytes, which assumes a width
        // divisible by 8; 384 gives 48.
        if (bitmap != null) {
            int mWidth = bitmap.getWidth();
            int mHeight = bitmap.getHeight();
            int[] pixels = new int[mWidth * mHeight];

            bitmap.getPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
            // The bitmap is recycled as soon as its pixels are copied, so it cannot be drawn from
            // after this call.
            bitmap.recycle();

            byte[] data = encodeYUV420SP(pixels, mWidth, mHeight);

            byte[] result = new byte[data.length / 8];
            int idx = 7, out = 0;
            byte val = 0;

            // Packs eight 0/1 values into each byte with the first pixel in the highest bit. For
            // example, pixels 1,0,1,1,0,0,0,0 give 0xB0.
            for (int pixel = 0; pixel < data.length; pixel++) {
                val += (byte) (data[pixel] << idx);
                idx--;
                if (idx < 0) {
                    idx = 7;
                }
                if (pixel % 8 == 7) {
                    result[out++] = val;
                    val = 0;
                }
            }

            if (idx != 7) {
                result[out++] = val;
            }

            // Pads the height to the next multiple of 24 with zero rows. A height already
            // divisible by 24 still gets 24 more rows. For 100 rows, align is 24 - 4 = 20, giving
            // 120.
            int align = 24 - (mHeight % 24);
            byte[] oldData = result;
            byte[] alignBytes = new byte[(mWidth / 8) * align];
            result = new byte[oldData.length + alignBytes.length];
            System.arraycopy(oldData, 0, result, 0, oldData.length);
            System.arraycopy(alignBytes, 0, result, oldData.length, alignBytes.length);

            // Every row, padding rows included, is preceded by a 4-byte header whose third byte is
            // the row width in bytes. A 384-pixel-wide, 120-row image yields (48 + 4) × 120 = 6240
            // bytes.
            byte[] begin = { 0x1F, 0x10, (byte) (mWidth / 8), 0x00 };
            byte[] newArr = new byte[((mWidth / 8) + begin.length) * (mHeight + align)];
            for (int i = 0; i < (mHeight + align); i++) {
                System.arraycopy(begin, 0, newArr, i * ((mWidth / 8) + begin.length), begin.length);
                System.arraycopy(result, i * (mWidth / 8), newArr, (i * ((mWidth / 8) + begin.length)) + 4, (mWidth / 8));
            }

            return newArr;
        }
        return null;
    }

    // Turns each pixel into 1 (dark) or 0 (light) by its computed luma value
    public static byte[] encodeYUV420SP(int[] argb, int width, int height) {
        int red, green, blue;
        final int RED_MASK = 0x00ff0000;
        final int GREEN_MASK = 0x0000ff00;
        final int BLUE_MASK = 0x000000ff;

        byte[] yuv = new byte[width * height];

        int Y = 0;
        int index = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                red = (argb[index] & RED_MASK) >> 16;
                green = (argb[index] & GREEN_MASK) >> 8;
                blue = (argb[index] & BLUE_MASK);

                // Computes the luma from the red, green and blue bytes with integer weights 66,
                // 129 and 25; alpha is ignored. Black gives (0 + 128 >> 8) + 16 = 16, and white
                // gives (56100 + 128 >> 8) + 16 = 235.
                Y = ( (  66 * red + 129 * green +  25 * blue + 128) >> 8) +  16;

                Y = (Y < 0) ? 0 : ((Y > 255) ? 255 : Y);

                // The byte cast sets the threshold. Y from 16 to 127 stays positive and becomes 1,
                // while 128 to 255 turns negative and becomes 0. So black prints as 1 and white as
                // 0.
                yuv[index++] = ((byte) Y > 0) ? (byte) 1 : (byte) 0;
            }
        }
        return yuv;
    }
}
