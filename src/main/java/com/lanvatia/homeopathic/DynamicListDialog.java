package com.lanvatia.homeopathic;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Picker over a list of rows: each row shows its key column, and its value column after it when a
 * value column is named. A tap hands the whole row to onSelect; cancel or back calls onCancel.
 * Both close the dialog first.
 */
public class DynamicListDialog extends Dialog {

    public Activity mActivity;
    String title, key, value;
    ArrayList<HashMap<String, String>> list;
    private final onSelectListener onSelectListener;

    TextView txtTitle;
    ListView listView;
    LinearLayout layCancel;

    public interface onSelectListener {
        public void onSelect(HashMap<String, String> SelectedMap);

        public void onCancel();
    }

    public DynamicListDialog(Activity mActivity, String title, ArrayList<HashMap<String, String>> list, String key, String value, onSelectListener onSelectListener) {
        super(mActivity, R.style.MYDIALOG);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        this.mActivity = mActivity;
        this.title = title;
        this.list = list;
        this.key = key;
        this.value = value;
        this.onSelectListener = onSelectListener;
        // Back press closes the dialog through cancel, which is reported like the cancel button.
        setOnCancelListener(dialog -> onSelectListener.onCancel());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_list_dialog);

        txtTitle = findViewById(R.id.txtTitle);
        listView = findViewById(R.id.listView);
        layCancel = findViewById(R.id.layCancel);

        txtTitle.setText(title);

        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            String name = "" + list.get(i).get(key);
            if (value != null && !value.equals("")) {
                name = name + " - " + list.get(i).get(value);
            }
            names.add(name);
        }
        listView.setAdapter(new ArrayAdapter<String>(mActivity, R.layout.dynamic_list_adapter, R.id.txt, names));

        listView.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            onSelectListener.onSelect(list.get(position));
        });

        layCancel.setOnClickListener(v -> {
            dismiss();
            onSelectListener.onCancel();
        });
    }
}
