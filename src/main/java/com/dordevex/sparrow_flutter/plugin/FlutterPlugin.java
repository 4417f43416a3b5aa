/*
 * Bridges a Flutter method channel to Bluetooth controls and a label printer. init sets up the BLE
 * manager, a single printer driver and the channel, and onMethodCall routes each call name to a
 * handler that answers through its Result, either with a ResultModel string or with an error of
 * code "0". Both print paths need AppInfo.btAddress, opening the device search screen when it is
 * empty, and then work on a background thread. Images are downloaded, rotated and saved as JPEG
 * before printing, while PDFs are rendered page by page into label-sized bitmaps. Printer work
 * holds the driver's lock, and replies from print jobs are posted back through the activity's UI
 * thread.
 */
package com.dordevex.sparrow_flutter.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.example.tscdll.TSCActivity;
import com.dordevex.sparrow_flutter.SearchBluetoothActivity;
import com.dordevex.sparrow_flutter.base.AppInfo;
import com.dordevex.sparrow_flutter.model.MethodName;
import com.dordevex.sparrow_flutter.model.ResultModel;
import com.dordevex.sparrow_flutter.util.ToastUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterPlugin implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private static final String TAG = "FlutterPlugin";

    /**
     * Activity used for toasts, for starting the search screen, for the files directory and for
     * posting replies to the UI thread; set in init.
     */
    Activity context;
    MethodChannel methodChannel;
    /**
     * Shared BleManager singleton, initialised with the application context in init.
     */
    BleManager bleManager;
    private TSCActivity tscActivity;

    /**
     * Must run before any call arrives, since the handlers use fields set here; the call handler
     * is registered last, so no call can reach a half-initialised plugin.
     */
    public void init(FlutterEngine flutterEngine, String channelName, Activity context) {
        this.context = context;
        //初始化工作
        bleManager = BleManager.getInstance();
        bleManager.init(context.getApplication());

        // This single instance is shared by every print job started from this plugin; a job holds
        // its lock, so jobs run one at a time.
        tscActivity = new TSCActivity();
        //通道通信
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), channelName);
        methodChannel.setMethodCallHandler(this);
    }


    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Runs on the platform thread; each case delegates to a handler, and any name without a
        // case gets notImplemented.
        switch (call.method) {
            case MethodName.ENABLE_BLUE:  //启动蓝牙
                enableBlue(result);
                break;
            case MethodName.DISABLE_BLUE:  //禁用蓝牙
                disableBlue(result);
                break;
            case MethodName.GET_BLUE_LIST: //获取蓝牙列表
                getBlueList(result);
                break;
            case MethodName.IS_ENABLE_BLUE: //判断启动
                isEnableBlue(result);
                break;
            case MethodName.SEARCH_BLE: // 打开搜索界面
                searchBle(result);
                break;
            case MethodName.PRINT_PIC: //打印图片
                printPic(call, result);
                break;
            case MethodName.PRINT_PDF: //打印PDF
                printPdf(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Without a stored printer address the job is rejected at once and the search screen opens.
     * Otherwise every argument is read as a String on the calling thread and copied into params
     * for printBmp; a missing one stays null and only fails later in parseInt, which printBmp
     * turns into an error reply.
     */
    private void printPic(MethodCall call, MethodChannel.Result result) {
        if (TextUtils.isEmpty(AppInfo.btAddress)) {
            ToastUtil.showToast(context, "请连接蓝牙...");
            context.startActivity(new Intent(context, SearchBluetoothActivity.class));
            result.error("0","获取蓝牙地址为空","获取蓝牙地址为空");
        } else {
            ToastUtil.showToast(context, " 正在打印...");
            // Captured now, so a later change to AppInfo.btAddress does not redirect a job that
            // has already started.
            String address = AppInfo.btAddress;
            String pic = call.argument("pic");
            String width = call.argument("width");
            String height = call.argument("height");
            String gap = call.argument("gap");
            String direction = call.argument("direction"); //1 竖走 2 横走
            String density = call.argument("density");
            String margin = call.argument("margin");  //偏移量
            String resizeWidth = call.argument("resizeWidth");
            String resizeHeight = call.argument("resizeHeight");


            Map<String, String> params = new HashMap<>();
            params.put("width", width);
            params.put("height", height);
            params.put("gap", gap);
            params.put("direction", direction);
            params.put("density", density);
            params.put("margin", margin);
            params.put("resizeWidth", resizeWidth);
            params.put("resizeHeight", resizeHeight);
            Log.i(TAG, "printPic: " + pic);
            Log.i(TAG, "params: " + params);

            new Thread() {
                @Override
                public void run() {
                    try {
                        // pic is opened as a URL; if the data cannot be decoded, bitmap is null,
                        // rotateBitmap passes the null through, and compress in saveFile throws
                        // into the catch below.
                        InputStream inputStream = new URL(pic).openStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        String path = saveFile(bitmap, direction);
                        // Only the printing step holds the driver lock; downloads and file writes
                        // of concurrent jobs overlap, but the printer serves one job at a time.
                        synchronized (tscActivity) {
                            printBmp(address, path, result, bitmap, params);
                        }
                    } catch (Exception e) {
                        context.runOnUiThread(() -> {
                            ToastUtil.showToast(context, "打印失败" + e.getMessage());
                            result.error("0","打印失败","打印失败"+ e.getMessage());
                        });
                        e.printStackTrace();
                    }

                }
            }.start();
        }
    }


    /**
     * Same address check as printPic, but here pdf is a local file path, not a URL, and the whole
     * job, from opening the port to the last page, runs under the driver lock.
     */
    private void printPdf(MethodCall call, MethodChannel.Result result) {
        if (TextUtils.isEmpty(AppInfo.btAddress)) {
            ToastUtil.showToast(context, "请连接蓝牙...");
            context.startActivity(new Intent(context, SearchBluetoothActivity.class));
            result.error("0","获取蓝牙地址为空","获取蓝牙地址为空");
        } else {
            ToastUtil.showToast(context, " 正在打印...");
            String address = AppInfo.btAddress;
            String pdf = call.argument("pdf");
            String width = call.argument("width");
            String height = call.argument("height");
            String gap = call.argument("gap");
            String direction = call.argument("direction"); //1 竖走 2 横走
            String density = call.argument("density");
            String margin = call.argument("margin");  //偏移量
            String resizeWidth = call.argument("resizeWidth");
            String resizeHeight = call.argument("resizeHeight");

            new Thread() {
                @Override
                public void run() {
                    synchronized (tscActivity) {
                        // An exception from openport, clearbuffer, setup or a parseInt lands in
                        // this catch, which closes the port and replies an error; failures inside
                        // printPDFbyFile are caught there instead.
                        try {
                            //连接打印机
                            tscActivity.openport(address);
                            //清除缓存
                            tscActivity.clearbuffer();
                            //设置参数
                            tscActivity.setup(Integer.parseInt(width), Integer.parseInt(height), 4, Integer.parseInt(density), 0, Integer.parseInt(gap), 0);
                            printPDFbyFile(new File(pdf), 0, 0, Integer.parseInt(width), Integer.parseInt(height), 72, result);
                        } catch (Exception e) {
                            tscActivity.closeport();
                            replyPrintFailed(result, e);
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }

    }


    /**
     * Returns "1" when every page has been sent and "-1" on any exception, which is answered with
     * an error reply. The success reply is only posted after the last page.
     */
    public String printPDFbyFile(File file, int x_coordinates, int y_coordinates, int labelWidth, int labelHeight, int printer_dpi, MethodChannel.Result result) {
        String status_printer = "1";
        try {
            // A missing or unreadable file throws here and takes the catch path below.
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
            int pageCount = pdfRenderer.getPageCount();

            // Each page becomes its own label: CLS clears the printer's image buffer, the bitmap
            // is sent at the given origin, and PRINT 1 prints one copy.
            for (int idx = 0; idx < pageCount; idx++) {
                PdfRenderer.Page page = pdfRenderer.openPage(idx);
                // The bitmap is the label size times 8 in pixels; for example, a 50 x 30 label
                // gives a 400 x 240 bitmap.
                int width = labelWidth * 8;
                int height = labelHeight * 8;
                Log.i(TAG, "width:" + width);
                Log.i(TAG, "height:" + height);
                Log.i(TAG, "pagewidth:" + page.getWidth());
                Log.i(TAG, "pageheight:" + page.getHeight());
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, 0, 0, null);
                // The destination rect covers the whole bitmap, so the page is scaled to the label
                // size whatever its own aspect ratio.
                page.render(bitmap, new Rect(0, 0, width, height), null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                tscActivity.sendcommand("CLS\r\n");
                tscActivity.sendbitmap(x_coordinates, y_coordinates, bitmap);
                // One second separates upload and PRINT on every page, so an n-page file takes at
                // least n seconds.
                Thread.sleep(1000);
                tscActivity.sendcommand("PRINT 1\r\n");
                // Recycled after each page, so only one label bitmap is held at a time.
                bitmap.recycle();
            }
            pdfRenderer.close();
            /* after PDF printing finished */
            context.runOnUiThread(() -> {
                ToastUtil.showToast(context, "打印成功");
                replySuccess(result);
            });
            tscActivity.closeport();
        } catch (Exception ex) {
            status_printer = "-1";
            tscActivity.closeport();
            replyPrintFailed(result, ex);
            ex.printStackTrace();
        }
        return status_printer;
    }


    /**
     * Posts the "打印失败" error reply of a failed print job to the UI thread.
     */
    private void replyPrintFailed(MethodChannel.Result result, Exception e) {
        context.runOnUiThread(() -> {
            ToastUtil.showToast(context, "打印失败" + e.getMessage());
            result.error("0","打印失败","打印失败"+ e.getMessage());
        });
    }

    /**
     * A null bitmap is returned unchanged. Otherwise a new bitmap is built through the rotation
     * matrix with filtering on; at 90 degrees width and height swap, so 640 x 480 becomes 480 x
     * 640.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int degrees) {

        if (bitmap != null) {
            Matrix m = new Matrix();
            m.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        return bitmap;
    }

    /**
     * 打印图片
     *
     * @param macAddress 打印机蓝牙地址
     * @param fileName   要打印的图片文件路径
     * @param result     回调结果
     * @param bitmap     原始图片
     * @param params     打印参数
     */
    public void printBmp(String macAddress, String fileName, MethodChannel.Result result, Bitmap bitmap, Map<String, String> params) {

        try {
            File file = new File(fileName);
            // A missing image file gets an error reply and returns before the port is opened, so
            // there is nothing to close.
            if (!file.exists()) {
                context.runOnUiThread(() -> {
                    ToastUtil.showToast(context, "图片文件不存在");
                    result.error("0","图片文件不存在","图片文件不存在");
                });
                return;
            }
            Log.i(TAG, "thread:" + Thread.currentThread().getName());
            tscActivity.openport(macAddress);
            //清缓存
            tscActivity.clearbuffer();

            //设置参数
            String width = params.get("width");
            String height = params.get("height");
            String density = params.get("density");
            String gap = params.get("gap");
            String direction = params.get("direction");
            String margin = params.get("margin");
            String resizeWidth = params.get("resizeWidth");
            String resizeHeight = params.get("resizeHeight");

            // Any direction but "1" means saveFile rotated the image 90 degrees, so the target size
            // is swapped; for example, 400 x 300 becomes 300 x 400.
            if (!"1".equals(direction)) {
                resizeWidth = params.get("resizeHeight");
                resizeHeight = params.get("resizeWidth");
            }
            // Label setup keeps the original width and height; only the image target size was
            // swapped above, and margin is then used as both x and y offset of the picture.
            tscActivity.setup(Integer.parseInt(width), Integer.parseInt(height), 4, Integer.parseInt(density), 0, Integer.parseInt(gap), 0);

            //发送图片
            tscActivity.sendpicture_resize(Integer.parseInt(margin), Integer.parseInt(margin), fileName, Integer.parseInt(resizeWidth), Integer.parseInt(resizeHeight));
            //打印
            tscActivity.printlabel(1, 1);
            //关闭蓝牙
            tscActivity.closeport();
            context.runOnUiThread(() -> {
                ToastUtil.showToast(context, "打印成功");
                replySuccess(result);
            });
        } catch (Exception e) {
            // Any failure after the file check lands here, including parseInt on a null or
            // non-numeric parameter; the port is closed and an error is replied instead of
            // success.
            Log.e(TAG, "打印图片出现异常，原因->" + e.getMessage());
            tscActivity.closeport();
            context.runOnUiThread(() -> {
                ToastUtil.showToast(context, "打印图片出现异常");
                result.error("0","打印图片出现异常","打印图片出现异常，原因->"+e.getMessage());
            });
        }
    }

    public String saveFile(Bitmap bm, String direction) throws IOException {
        int degree;
        // Only the exact string "1" keeps the image upright; null, "2" or any other value rotates
        // it 90 degrees, which printBmp matches by swapping resizeWidth and resizeHeight.
        if ("1".equals(direction)) {
            degree = 0;
        } else {
            degree = 90;
        }
        Bitmap bitmap = rotateBitmap(bm, degree);

        String storage = Environment.getExternalStorageDirectory().getPath();
        File dir = new File(storage);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The file is named by the current millisecond and written as JPEG at quality 100 into the
        // app's external files directory; the returned path is what printBmp prints.
        String fileName = System.currentTimeMillis() + ".jpg";
        File myCaptureFile = new File(context.getExternalFilesDir(null), fileName);
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
        }
        return myCaptureFile.getPath();
    }


    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
    }

    @Override
    public void onCancel(Object arguments) {

    }

    /**
     * Replies success right after starting the search screen, so the reply does not carry the
     * device the user picks.
     */
    private void searchBle(MethodChannel.Result result) {
        context.startActivity(new Intent(context, SearchBluetoothActivity.class));
        replySuccess(result);
    }

    private void isEnableBlue(MethodChannel.Result result) {
        // The data is the adapter's enabled state as a boolean inside the ResultModel.
        replySuccess(result, bleManager.isBlueEnable());
    }

    /**
     * Every success reply is a ResultModel string with SUCCESS_CODE; this one has empty data. A
     * Result may be answered only once.
     */
    private void replySuccess(MethodChannel.Result result) {
        replySuccess(result, "");
    }

    private <T> void replySuccess(MethodChannel.Result result, T data) {
        // Flutter receives the ResultModel's toString as a plain string, with data embedded by
        // that method.
        result.success(new ResultModel<>("操作成功", ResultModel.SUCCESS_CODE, data).toString());
    }

    private void enableBlue(MethodChannel.Result result) {
        // Replies right after the request, without checking the adapter state.
        bleManager.enableBluetooth();
        replySuccess(result);
    }

    private void disableBlue(MethodChannel.Result result) {
        bleManager.disableBluetooth();
        replySuccess(result);
    }

    /**
     * Replies the paired devices, each a map of its name and mac.
     */
    private void getBlueList(MethodChannel.Result result) {
        // With no bonded devices, the reply carries an empty list.
        List<Map<String, String>> devices = new ArrayList<>();
        for (BluetoothDevice device : bleManager.getBluetoothAdapter().getBondedDevices()) {
            Map<String, String> info = new HashMap<>();
            info.put("name", device.getName());
            info.put("mac", device.getAddress());
            devices.add(info);
        }
        replySuccess(result, devices);
    }
}
