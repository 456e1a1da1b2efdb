/*
 * Displays the activity_print_receipt layout when the activity is created, after the base class
 * setup, and adds no other behaviour.
 */
package com.dradelor.printer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PrintReceipt extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_receipt);
    }
}
