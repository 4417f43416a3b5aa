/*
 * Runs the plugin end to end under Robolectric. Each test starts MainActivity, sends method calls
 * through the stub messenger as the Dart side would, and checks the JSON replies, the shadow
 * Bluetooth state, the screens started and the TSPL lines the printer stub logs. Replies are kept
 * in a list. reply() polls that list while idling the main looper, so work posted to the main
 * thread gets a chance to run before a test reads its answer.
 */
package com.dordevex.sparrow_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ListView;

import com.dordevex.sparrow_flutter.base.AppInfo;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used as the printer address; it prefixes every command line the printer stub logs.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private MainActivity activity;
    private BluetoothAdapter adapter;
    /**
     * First in, first out: send appends and reply removes the head, so replies are matched to
     * calls only by their order.
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        // btAddress is static and is not rebuilt with the activity, so a value set by one test
        // would otherwise carry into the next.
        AppInfo.btAddress = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same adapter instance that the plugin and SearchBluetoothActivity get from
        // BluetoothManager, so its shadow state is shared with them.
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Calls the plugin as the Dart side does; its reply is added as JSON, or as "code message". */
    private void send(String method, Map<String, String> arguments) {
        // The stub messenger calls the plugin's handler at once on this thread. A reply given
        // synchronously is therefore already in replies when send returns.
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(MainActivity.CHANNEL,
                new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        // Success replies are expected to be ResultModel text; any other type
                        // fails here with ClassCastException.
                        replies.add((String) result);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        // Error replies are recorded as the code, a space and the message, for
                        // example "0 " followed by the message, which printPictureErrors compares
                        // whole.
                        replies.add(errorCode + " " + errorMessage);
                    }

                    @Override
                    public void notImplemented() {
                        replies.add("notImplemented");
                    }
                });
    }

    /** Waits for the next reply. */
    private String reply() throws InterruptedException {
        // Gives up after 200 passes of 50 ms, about 10 s. Each pass idles the main looper so
        // anything posted there runs. If the list is still empty, remove(0) throws
        // IndexOutOfBoundsException and the test fails.
        for (int i = 0; i < 200 && replies.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return replies.remove(0);
    }

    private String call(String method, Map<String, String> arguments) throws InterruptedException {
        send(method, arguments);
        return reply();
    }

    private static Object successData(String reply) throws Exception {
        JSONObject json = new JSONObject(reply);
        // Checks the success message and code "1", which is ResultModel.SUCCESS_CODE.
        assertEquals("操作成功", json.getString("msg"));
        assertEquals("1", json.getString("code"));
        // Returns the raw JSON value: "" for an empty string, a Boolean for isEnable, and a
        // JSONArray for getBlueList.
        return json.get("data");
    }

    private static String tscLog() {
        // Joins only the printer stub's log lines with "\n"; the expected traces below are built
        // in the same form.
        return ShadowLog.getLogsForTag("TSCActivity").stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void enableAndDisableBluetooth() throws Exception {
        // The shadow adapter starts disabled, as the first isEnable call shows. Both calls reply
        // with data "".
        assertEquals("", successData(call("enableBlue", null)));
        assertTrue(adapter.isEnabled());
        assertEquals("", successData(call("disableBlue", null)));
        assertEquals(false, adapter.isEnabled());
    }

    @Test
    public void isEnableRepliesTheState() throws Exception {
        assertEquals(false, successData(call("isEnable", null)));
        call("enableBlue", null);
        assertEquals(true, successData(call("isEnable", null)));
    }

    @Test
    public void getBlueListRepliesThePairedDevices() throws Exception {
        // The shadow adapter has no bonded devices at first, so the reply is an empty array.
        assertEquals(0, ((JSONArray) successData(call("getBlueList", null))).length());

        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String mac : new String[] {"AA:00:00:00:00:01", "AA:00:00:00:00:02"}) {
            // Named "printer <mac>" so each reply entry's name can be checked against its own mac.
            // The reply's order is not assumed; the macs are compared as a set.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
            shadowOf(device).setName("printer " + mac);
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        JSONArray list = (JSONArray) successData(call("getBlueList", null));
        Set<String> macs = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            String mac = list.getJSONObject(i).getString("mac");
            macs.add(mac);
            assertEquals("printer " + mac, list.getJSONObject(i).getString("name"));
        }
        assertEquals(Set.of("AA:00:00:00:00:01", "AA:00:00:00:00:02"), macs);
        assertEquals(2, list.length());
    }

    private static Intent found(String mac) {
        // Carries only the device extra, which is all btFoundDevice reads.
        return new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance(mac));
    }

    @Test
    public void searchScreenChoosesThePrinter() throws Exception {
        // search_ble replies with success and starts SearchBluetoothActivity;
        // getNextStartedActivity returns that intent.
        successData(call("search_ble", null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchBluetoothActivity.class.getName(), started.getComponent().getClassName());

        SearchBluetoothActivity search = Robolectric.buildActivity(SearchBluetoothActivity.class, started).setup().get();
        search.sendBroadcast(found("AA:00:00:00:00:01"));
        search.sendBroadcast(found("AA:00:00:00:00:02"));
        search.sendBroadcast(found("AA:00:00:00:00:01"));
        // Delivers the queued broadcasts to the screen's BtReceiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // setContentView(listView) makes the ListView the only child of android.R.id.content.
        ListView list = (ListView) ((android.view.ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());

        // Rows keep arrival order, so position 1 is the second distinct device, …02.
        shadowOf(list).performItemClick(1);
        assertEquals("AA:00:00:00:00:02", AppInfo.btAddress);
        assertTrue(search.isFinishing());
    }

    @Test
    public void searchScreenStartsDiscoveryOnceBluetoothIsOn() {
        // The adapter starts disabled, so onCreate calls enable. The shadow turns it on at once
        // but sends no STATE_CHANGED, so discovery waits for the broadcast this test sends.
        SearchBluetoothActivity search = Robolectric.buildActivity(SearchBluetoothActivity.class).setup().get();
        assertTrue(adapter.isEnabled());
        assertEquals(false, adapter.isDiscovering());
        search.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Sent only to check the finish title; the shadow adapter does not broadcast it on its
        // own.
        search.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());
        assertEquals("搜索完成", search.getTitle().toString());
    }

    /**
     * Every value is a String. The values reappear in the trace: width and height in SIZE, gap in
     * GAP with offset 0, density in DENSITY, and margin as the BITMAP x and y. A non-numeric value
     * such as "sixty" makes the plugin reply with an error.
     */
    private Map<String, String> printArguments(String fileKey, String file) {
        Map<String, String> arguments = new HashMap<>();
        arguments.put(fileKey, file);
        arguments.put("width", "60");
        arguments.put("height", "40");
        arguments.put("gap", "2");
        arguments.put("direction", "2");
        arguments.put("density", "8");
        arguments.put("margin", "5");
        arguments.put("resizeWidth", "400");
        arguments.put("resizeHeight", "300");
        return arguments;
    }

    /** Writes a 40 x 20 picture and gives its file: URL. */
    private String writePicture() throws Exception {
        // A 40 × 20 PNG in the cache directory, passed as a file: URL rather than a plain path.
        File picture = new File(activity.getCacheDir(), "label.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture.toURI().toString();
    }

    @Test
    public void printPicturePrintsItTurned() throws Exception {
        AppInfo.btAddress = MAC;
        successData(call("print_pic", printArguments("pic", writePicture())));
        // SPEED 4 comes from no argument. BITMAP's width field 38 equals (300 + 7) / 8, with 400
        // rows, which matches the 400 × 300 resize turned a quarter turn.
        assertEquals(String.join("\n", "open " + MAC, MAC + " CLS", MAC + " SIZE 60 mm, 40 mm", MAC + " GAP 2 mm, 0 mm",
                MAC + " SPEED 4", MAC + " DENSITY 8", MAC + " BITMAP 5,5,38,400,0", MAC + " PRINT 1,1", "close " + MAC), tscLog());

        // The plugin keeps a .jpg copy in the external files directory. Reading its bounds as 20 ×
        // 40 shows that the 40 × 20 picture was turned.
        File[] saved = activity.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".jpg"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), size);
        assertEquals(20, size.outWidth);
        assertEquals(40, size.outHeight);
    }

    @Test
    public void printPictureErrors() throws Exception {
        // With no address set, the reply is an error and the search screen is started. The file
        // name does not matter here.
        assertEquals("0 获取蓝牙地址为空", call("print_pic", printArguments("pic", "file:/none.png")));
        assertEquals(SearchBluetoothActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AppInfo.btAddress = MAC;
        Map<String, String> arguments = printArguments("pic", writePicture());
        arguments.put("width", "sixty");
        assertEquals("0 打印图片出现异常", call("print_pic", arguments));

        File text = new File(activity.getCacheDir(), "label.txt");
        Files.write(text.toPath(), "no picture".getBytes(StandardCharsets.UTF_8));
        // Robolectric's BitmapFactory otherwise decodes any bytes into a bitmap. Turning that off
        // makes the text file undecodable, which leads to the print-failure reply.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertEquals("0 打印失败", call("print_pic", printArguments("pic", text.toURI().toString())));
    }

    @Test
    public void printPdfPrintsEachPage() throws Exception {
        File pdf = new File(activity.getCacheDir(), "label.pdf");
        // A minimal PDF with two /Type /Page objects and no xref. ShadowPdfRenderer only counts
        // those objects, so it sees two pages.
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n"
                + "2 0 obj <</Type /Pages /Kids [3 0 R 4 0 R] /Count 2>> endobj\n"
                + "3 0 obj <</Type /Page /Parent 2 0 R>> endobj\n4 0 obj <</Type /Page /Parent 2 0 R>> endobj\n"
                + "trailer <</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        AppInfo.btAddress = MAC;
        // Two jobs are sent before either reply is read, to check that jobs on the same printer do
        // not interleave.
        send("print_pdf", printArguments("pdf", pdf.getPath()));
        send("print_pdf", printArguments("pdf", pdf.getPath()));
        successData(reply());
        successData(reply());
        // One page: BITMAP at 0,0 with 60 bytes × 320 rows. This fits 8 dots per mm, since 60 mm
        // gives 480 dots (60 bytes) and 40 mm gives 320 rows. PRINT carries no copy count.
        String page = MAC + " CLS\n" + MAC + " BITMAP 0,0,60,320,0\n" + MAC + " PRINT 1\n";
        String job = String.join("\n", "open " + MAC, MAC + " CLS", MAC + " SIZE 60 mm, 40 mm", MAC + " GAP 2 mm, 0 mm",
                MAC + " SPEED 4", MAC + " DENSITY 8\n") + page + page;
        // The second job opens the port only after the first has closed it.
        assertTrue(tscLog(), tscLog().startsWith(job + "close " + MAC + "\n" + job));
    }

    @Test
    public void printPdfOfAMissingFileFails() throws Exception {
        AppInfo.btAddress = MAC;
        // A path to a file that does not exist gives the same failure reply as an unreadable
        // picture.
        assertEquals("0 打印失败", call("print_pdf", printArguments("pdf", "/none.pdf")));
    }
}
