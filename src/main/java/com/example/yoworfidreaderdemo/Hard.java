/*
 * Gives two buttons that drive the reader's buzzer and LED through the shared reader from
 * DemoList. Neither button needs a card, and the result of neither call is checked.
 */
package com.example.yoworfidreaderdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Hard extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_hard);

		Button btnBeep = (Button) findViewById(R.id.btnBeep);
		btnBeep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DemoList.rfidreader.ReaderHardware.YW_Buzzer(2, 2, 1);
			}
		});

		Button btnLED = (Button) findViewById(R.id.btnLED);
		btnLED.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DemoList.rfidreader.ReaderHardware.YW_Led(1,2,2,1,0);
			}
		});

	}

}
