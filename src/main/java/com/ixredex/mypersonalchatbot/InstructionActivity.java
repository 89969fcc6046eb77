package com.ixredex.mypersonalchatbot;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class InstructionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_instruction);

        TextView instruction = findViewById(R.id.instruction);
        // The instruction string holds HTML markup, so it is rendered as styled text instead of
        // shown as tags.
        instruction.setText(Html.fromHtml(getString(R.string.message_instruction)));
    }
}
