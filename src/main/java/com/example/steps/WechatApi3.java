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

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts method=register with username and walk taken from the two fields, then toasts the "msg"
 * field of the reply.
 */
public class WechatApi3 extends Fragment {
    Button btnapi3;
    EditText api3id, api3snum;

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        final View wechatApi3 = inflater.inflate(R.layout.fragment_wechat_api3,container,false);
        api3id = (EditText) wechatApi3.findViewById(R.id.inputapi3id);
        api3snum = (EditText) wechatApi3.findViewById(R.id.inputsapi3num);
        btnapi3 = (Button) wechatApi3.findViewById(R.id.btnapi3);
        btnapi3.setOnClickListener(view -> autoapi3());
        return wechatApi3;

    }

    public void autoapi3(){
        // The id must be at least 4 characters and the step field non-empty.
        if (api3id.length() > 3 && api3id.length() != 0 && api3snum.length() != 0){
            try {
                postAutoSyncRequest();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(getContext(), "请检查卓易id/步数是否合法", Toast.LENGTH_SHORT).show();
        }
    }

    private void postAutoSyncRequest() {
        new Thread(new Runnable() {
            public void run() {
                // A new client per click. Any network or parse error is only printed, so the user
                // sees no toast.
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody.Builder formBody = new FormBody.Builder();

                formBody.add("method", "register");
                formBody.add("username", api3id.getText().toString().trim());
                formBody.add("walk", api3snum.getText().toString().trim());
                Request request = new Request.Builder()
                        .url(System.getProperty("steps.server", "http://203.0.113.10") + "/api-wechat-operation")
                        .post(formBody.build())
                        .build();
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    String responseResult = response.body().string();
                    parseJSONWithFASTJSON_AUTO(responseResult);
                    Log.e("!!!!!!", responseResult);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void parseJSONWithFASTJSON_AUTO(String jsondata) {
        String ps = JSONObject.parseObject(jsondata).getString("msg");
        // The toast is posted to the main looper because this runs on the worker thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(btnapi3.getContext(), ps + "", Toast.LENGTH_SHORT).show());
        Log.e(":::::::::::::::", ps);
    }
}
