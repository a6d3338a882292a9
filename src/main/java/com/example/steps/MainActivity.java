package com.example.steps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Hosts the spinner that swaps the API fragment inside R.id.head. On start it compares the server
 * version with the installed one on a background thread.
 */
public class MainActivity extends AppCompatActivity {

    Spinner spinner_simple;
    FragmentManager manager;
    FragmentTransaction transaction;
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        int i = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (i != PackageManager.PERMISSION_GRANTED) {
            // The request runs only when write storage is missing, but it also asks for read
            // storage and internet under request code 0.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, 0);
        }

        // getServiceCode blocks on the network, which Android forbids on the main thread. So it
        // runs here, and the dialog or popup is posted back with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                // Failures cannot trigger the update dialog. A failed server check gives -1 and a
                // failed local lookup gives 0, and -1 is never greater than 0. Example: server
                // "12" with local 11 shows the dialog, and server "11" shows the popup.
                if (getServiceCode() > getVerCode(MainActivity.this)){
                    runOnUiThread(() -> showDialog());
                }else{
                    runOnUiThread(() -> showPopupwindow());
                }
            }
        }.start();
        //获取控件实例
        id = (EditText) findViewById(R.id.inputid);
        snum = (EditText) findViewById(R.id.inputsnum);

        spinner_simple = (Spinner) findViewById(R.id.spinner_simple);
        //通过OnItemSelectedListener监听事件所选中的内容
        spinner_simple.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override    //当绑定器里的一个项被选中时调用的回调方法
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Positions 0–2 each replace R.id.head with a new fragment instance, so text typed
                // in the previous one is lost. Positions 3 and 4 only toast and leave the current
                // fragment in place.
                switch (position) {
                    case 0:
                        manager = getSupportFragmentManager();
                        transaction = manager.beginTransaction();
                        transaction.replace(R.id.head, new WechatApi1());
                        transaction.commit();
                        Toast.makeText(MainActivity.this, "已切换至WeChatSingleOneApi", Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        manager = getSupportFragmentManager();
                        transaction = manager.beginTransaction();
                        transaction.replace(R.id.head, new WechatApi2());
                        transaction.commit();
                        Toast.makeText(MainActivity.this, "已切换至WeChatSingleTwoApi", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        manager = getSupportFragmentManager();
                        transaction = manager.beginTransaction();
                        transaction.replace(R.id.head, new WechatApi3());
                        transaction.commit();
                        Toast.makeText(MainActivity.this, "已切换至WeChatAutoOneApi", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(MainActivity.this, "WeChatAutoTwoApi正在研发", Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(MainActivity.this, "暂未开放", Toast.LENGTH_SHORT).show();
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Asks for the three permissions in the permissions field under request code 321.
     */
    private void startRequestPermission() {
        ActivityCompat.requestPermissions(this, permissions, 321);
    }


    EditText id;
    EditText snum;

    public void showPopupwindow() {
        //创建popupwindow
        final View contentView = LayoutInflater.from(MainActivity.this).inflate(R.layout.popupwindow, null);
        // The last argument makes the popup focusable, so it takes key events such as Back while
        // shown.
        final PopupWindow popWnd = new PopupWindow(contentView, //内容视图
                ViewGroup.LayoutParams.WRAP_CONTENT, //设置视图宽度
                ViewGroup.LayoutParams.WRAP_CONTENT, //设置视图高度
                true);

        popWnd.setContentView(contentView);
        popWnd.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popWnd.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // showAtLocation needs the decor view attached to a window. Posting to the decor view
        // delays the call until after layout, because this can run right after onCreate.
        getWindow().getDecorView().post(() -> popWnd.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0));

    }


    /**
     * Returns 0 when the package lookup fails, which keeps the comparison in onCreate from showing
     * the update dialog.
     */
    public int getVerCode(Context context) {
        int verCode = 0;
        try {
            //获取本地版本号
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            Log.e("-----------",""+pi.versionCode);
            verCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    /**
     * Blocking HTTP GET; call only off the main thread. The base URL comes from the steps.server
     * system property when set. Returns -1 on a non-2xx status, an I/O error or a non-integer
     * body. The body is trimmed first, so "12\n" parses as 12.
     */
    public int getServiceCode() {
        int LineVersion = -1;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(System.getProperty("steps.server", "http://steps-update.example") + "/api")
                .build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            if (response.isSuccessful()) {
                final String res = response.body().string();
                Log.d("kwwl", "response.code()==" + response.code());
                Log.d("kwwl", "response.message()==" + response.message());
                Log.d("kwwl", "res==" + res);
                Log.e("", res);
                LineVersion = Integer.parseInt(res.trim());

            } else {
                Log.d("Fail", "get请求失败");
                response.close();
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return LineVersion;
    }

    /**
     * The dialog cannot be cancelled, so the user must press one of the two buttons. Both buttons
     * finish the activity, and "更新" first opens the APK URL through ACTION_VIEW.
     */
    private void showDialog() {
        //生成对话框
        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("Tips")
                .setMessage("检测到一个重要更新！")
                .setNeutralButton("退出", new DialogInterface.OnClickListener() {   //"退出"按钮的点击事件
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNegativeButton("更新", new DialogInterface.OnClickListener() {  //"更新"按钮的点击事件
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://steps-update.example/ Updata/wechat.apk"));
                        startActivity(intent);
                        MainActivity.this.finish();
                    }
                })
                .show();
        //点击对话框以外不可取消
        dialog.setCanceledOnTouchOutside(false);
        //设置对话框不可取消
        dialog.setCancelable(false);
    }


    private static final MediaType MEDIA_TYPE_FORM
            = MediaType.parse("application/x-www-form-urlencoded");

    private static OkHttpClient client = new OkHttpClient();//获取OkHttp请求对象


}
