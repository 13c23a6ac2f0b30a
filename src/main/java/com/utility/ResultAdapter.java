package com.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * 蓝牙设备列表：每行显示设备名和地址
 */
public class ResultAdapter extends BaseAdapter {
    private Context context;
    private List<BleDevice> bleDeviceList;

    public ResultAdapter(Context context, List<BleDevice> bleDeviceList) {
        this.context = context;
        this.bleDeviceList = bleDeviceList;
    }

    @Override
    public int getCount() {
        return bleDeviceList.size();
    }

    @Override
    public BleDevice getItem(int position) {
        return bleDeviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BleDevice bleDevice = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(bleDevice.getDevice().getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(bleDevice.getDevice().getAddress());
        return convertView;
    }
}
