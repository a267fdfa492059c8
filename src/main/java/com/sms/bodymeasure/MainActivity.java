/*
 * Launch screen: a click on the choose button starts the system content picker for images. The
 * picked Uri comes back through onActivityResult, which forwards it to PhotoActivity as that
 * intent's data.
 */
package com.sms.bodymeasure;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher. Lets the user choose a photo with the system's picker and opens it in
 * PhotoActivity, which names this screen as its parent.
 */
public class MainActivity extends AdsPurchaseActivity implements View.OnClickListener {
    /**
     * Checked in onActivityResult so that results of any other request are ignored.
     */
    private static final int REQUEST_PHOTO = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The activity itself is the listener, so onClick does not check which view was clicked.
        findViewById(R.id.choose_button).setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        // ACTION_GET_CONTENT with an image MIME type lets any app that serves images answer the
        // request.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PHOTO);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick opens nothing.
        if(requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null) {
            // The Uri is passed on unchanged, even if it is null; PhotoActivity finishes when it
            // gets no Uri.
            startActivity(new Intent(this, PhotoActivity.class).setData(data.getData()));
        }
    }
}
