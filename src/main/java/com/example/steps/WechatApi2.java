package com.example.steps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the id and step count as GET query parameters with type=wx, then toasts the "msg" field of
 * the JSON reply.
 */
public class WechatApi2 extends Fragment {

    EditText api2id, api2snum;
    Button btnapi2;
    /**
     * One client per fragment instance, reused on every click.
     */
    OkHttpClient client = new OkHttpClient();
    Request request;

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        final View wechatApi2 = inflater.inflate(R.layout.fragment_wechat_api2,container,false);
        api2id = (EditText) wechatApi2.findViewById(R.id.inputapi2id);
        api2snum = (EditText) wechatApi2.findViewById(R.id.inputsapi2num);
        btnapi2 = (Button) wechatApi2.findViewById(R.id.btnapi2);
        btnapi2.setOnClickListener(view -> singleapi2());
        return wechatApi2;

    }

    public void singleapi2(){
        // The id must be at least 4 characters and the step field non-empty.
        if (api2id.length() > 3 && api2id.length() != 0 && api2snum.length() != 0){
            try {
                // This catch only sees errors from starting the thread. Request errors are caught
                // inside the thread.
                getSync(api2id.getText().toString().trim(),api2snum.getText().toString().trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(getContext(), "请检查卓易id/步数是否合法", Toast.LENGTH_SHORT).show();
        }
    }

    private void getSync(String wid, String steps) throws Exception {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Both values are URL-encoded as UTF-8, so a space or & in the input cannot
                    // split the query. Example: "a b" becomes "a+b".
                    request = new Request.Builder()
                            .url(System.getProperty("steps.server", "http://steps-share.example:80") + "/API/YunDong.php?type=wx&id=" + URLEncoder.encode(wid, "UTF-8")
                                    + "&step=" + URLEncoder.encode(steps, "UTF-8"))
                            .build();

                    Call call = client.newCall(request);
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        final String res = response.body().string();
                        Log.d("kwwl", "response.code()==" + response.code());
                        Log.d("kwwl", "response.message()==" + response.message());
                        Log.d("kwwl", "res==" + res);
                        parseJSONWithFASTJSON_SINGLETWO(res);
                    } else {
                        // A non-2xx reply is closed without reading the body. The user still gets
                        // a toast, posted to the main thread.
                        response.close();
                        // 后台线程不能弹出Toast，交给主线程
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(btnapi2.getContext(), "get请求失败", Toast.LENGTH_SHORT).show());
                        Log.d("Fail", "get请求失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }


    public void parseJSONWithFASTJSON_SINGLETWO(String jsondata) {
        // This reply uses the key "msg", unlike the "messsage" key read in WechatApi1.
        String ps = JSONObject.parseObject(jsondata).getString("msg");
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(btnapi2.getContext(), ps + "", Toast.LENGTH_SHORT).show());
        Log.e(":::::::::::::::", ps);
    }
}
