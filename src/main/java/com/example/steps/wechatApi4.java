package com.example.steps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Only inflates its layout and wires no listeners. The spinner in MainActivity never attaches it.
 */
public class wechatApi4 extends Fragment {
    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        final View wechatApi4 = inflater.inflate(R.layout.fragment_wechat_api4,container,false);
        return wechatApi4;
    }
}
