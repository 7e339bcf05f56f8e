package com.jalvibex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One plain screen of the example host app.
 */
public class ExampleActivity extends Activity {
    public TextView title;
    public EditText input;
    public Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        title.setText("Example host app");
        input = new EditText(this);
        input.setHint("Type here");
        button = new Button(this);
        button.setText("Report a bug");
        layout.addView(title);
        layout.addView(input);
        layout.addView(button);
        setContentView(layout);
    }
}
