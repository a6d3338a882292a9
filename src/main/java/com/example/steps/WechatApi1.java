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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts the id and a step count as a form to update.ashx and toasts the server's reply.
 */
public class WechatApi1 extends Fragment {
    Button btn, maxbtn;
    TextView descrition;
    EditText id, snum;

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        final View wechatApi1 = inflater.inflate(R.layout.fragment_wechat_api1,container,false);
        id = (EditText) wechatApi1.findViewById(R.id.inputid);
        snum = (EditText) wechatApi1.findViewById(R.id.inputsnum);

        maxbtn = (Button) wechatApi1.findViewById(R.id.getMAX);
        btn = (Button) wechatApi1.findViewById(R.id.btn2);
        btn.setOnClickListener(view -> single());
        maxbtn.setOnClickListener(view -> getMax());
        return wechatApi1;
    }

    public void getMax(){
        // This overwrites the step field, so the check below always sees it non-empty. The text
        // itself is never sent, because the max request posts the literal "-1".
        snum.setText("默认拉满88800");
        // The check requires an id of at least 4 characters and a non-empty step field. length() >
        // 3 already covers the != 0 test.
        if (id.length() > 3 && id.length() != 0 && snum.length() != 0){
            postMaxSyncRequest();
        }else{
            Toast.makeText(getContext(), "请检查卓易id是否合法", Toast.LENGTH_SHORT).show();
        }
    }

    public void single(){
        if (id.length() > 3 && id.length() != 0 && snum.length() != 0){
            postSingleSyncRequest();
        }else{
            Toast.makeText(getContext(), "请检查卓易id是否合法", Toast.LENGTH_SHORT).show();
        }
    }

    public void postMaxSyncRequest(){
        // The request runs on its own thread and reads the EditText values at the moment the form
        // is built.
        new Thread(new Runnable() {
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody.Builder formBody = new FormBody.Builder();

                formBody.add("zyid", id.getText().toString().trim());
                formBody.add("steps", "-1");
                Request request = new Request.Builder()
                        .url(System.getProperty("steps.server", "http://steps-api.example") + "/update.ashx")
                        .post(formBody.build())
                        .build();
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    // The body is read and parsed whatever the HTTP status. Network or JSON errors
                    // are only printed, and no toast is shown.
                    String responseResult = response.body().string();
                    parseJSONWithFASTJSON_SINGLE(responseResult);
                    Log.e("!!!!!!",responseResult);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }).start();


    }

    public void parseJSONWithFASTJSON_SINGLE(String jsondata) {
        // The key spelling "messsage" must match the server's reply. A missing key gives null,
        // which the toast shows as "null" through ps + "".
        String ps = JSONObject.parseObject(jsondata).getString("messsage");
        // Toasts must be shown from the main looper, and this method runs on the worker thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(btn.getContext(), ps + "", Toast.LENGTH_SHORT).show());
        Log.e("maxmaxmax:::::::", ps);
    }

    /**
     * Same flow as postMaxSyncRequest, but it sends the typed step count instead of "-1".
     */
    public void postSingleSyncRequest() {
        new Thread(new Runnable() {
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody.Builder formBody = new FormBody.Builder();

                formBody.add("zyid", id.getText().toString().trim());
                formBody.add("steps", snum.getText().toString().trim());
                Request request = new Request.Builder()
                        .url(System.getProperty("steps.server", "http://steps-api.example") + "/update.ashx")
                        .post(formBody.build())
                        .build();
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    String responseResult = response.body().string();
                    parseJSONWithFASTJSON_SINGLE(responseResult);
                    Log.e("!!!!!!", responseResult);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }
}
