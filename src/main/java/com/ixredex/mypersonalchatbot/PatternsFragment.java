package com.ixredex.mypersonalchatbot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The templates of the contact TemplatesActivity shows, for the selected account: message over
 * answer, one row each. TemplatesActivity puts in a new instance after every change.
 */
public class PatternsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TemplatesActivity activity = (TemplatesActivity) getActivity();
        MessageCounterDb db = new MessageCounterDb(activity, activity.contactId + "_"
                + activity.getSelectedId() + "_yourself.db");
        List<Map<String, String>> rows = new ArrayList<>();
        for (PatternRecord p : db.getAllPatterns()) {
            Map<String, String> row = new HashMap<>();
            row.put("message", p.getMessage());
            row.put("answer", p.getAnswer());
            rows.add(row);
        }
        ListView list = new ListView(activity);
        list.setAdapter(new SimpleAdapter(activity, rows, android.R.layout.simple_list_item_2,
                new String[]{"message", "answer"}, new int[]{android.R.id.text1, android.R.id.text2}));
        return list;
    }
}
