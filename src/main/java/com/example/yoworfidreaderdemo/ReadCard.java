/*
 * Reads the serial number of one ISO 14443A card per button press through the shared reader held
 * in DemoList. It appends the number to a scrolling text view, in hex or in decimal depending on
 * the radio button, then sounds the buzzer.
 */
package com.example.yoworfidreaderdemo;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

public class ReadCard extends Activity {
	private TextView tv;
	private RadioButton rd;
	private int offset;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readercard);
		rd=(RadioButton)this.findViewById(R.id.rbhex);
		tv=(TextView)this.findViewById(R.id.txtcard);
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());	
		Button btn=(Button)this.findViewById(R.id.btnreadCardNo);
		
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){

				// A negative return means no card answered, so nothing is appended and the buzzer
				// stays silent.
				if(DemoList.rfidreader.ISO14443A.YW_RequestCard(DemoList.rfidreader.ISO14443A.REQUESTMODE_ALL)>=0)
				{
					// Returns the selected card's serial bytes, or null if anticollision or select
					// fails.
					byte[] CardNo=DemoList.rfidreader.ISO14443A.YW_AntiCollideAndSelect(DemoList.rfidreader.ISO14443A.MULTIMODE_ONE);
					if(CardNo!=null)
					{	
						if(rd.isChecked())
							tv.append(DemoList.bytesToHexString(CardNo)+"\n");
						else
							tv.append(DemoList.Get10DecFromCardNo(CardNo)+"\n");
						// Pixel height of all the text; for example, 10 lines of 40 px give 400,
						// and in a 300 px view it scrolls to 100 so the newest line is visible.
						offset=tv.getLineCount()*tv.getLineHeight();
						if(offset>tv.getHeight())
							tv.scrollTo(0,offset-tv.getHeight());
						//调用驱动中蜂鸣器鸣叫函数
						DemoList.rfidreader.ReaderHardware.YW_Buzzer(5, 5, 1);
					}			
				}	
			}	
		});	
	}	
}
