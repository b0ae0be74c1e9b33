/*
 * Reads a card number on each button press and appends it in hex as a new line, so earlier reads
 * stay visible. The view scrolls to keep the newest line in sight, and the buzzer sounds. A null
 * result adds nothing.
 */
package com.example.yoworfidreaderdemo;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ID2Card extends Activity 
{
	private TextView tv;
	
	private int offset = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_id2card);
		
		tv = (TextView)this.findViewById(R.id.txtIDcardUID);
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		Button ReadUID=(Button) this.findViewById(R.id.btnreadIDCardUID);
		ReadUID.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					byte [] CardNo;
					
					CardNo=DemoList.rfidreader.ID2Card.YW_ChinaIDV2_RequestCardNo();
					
					if(CardNo!=null)
					{
						tv.append(DemoList.bytesToHexString(CardNo)+"\n");
						
						// Text height is line count times line height, e.g. 10 lines of 40 px in a
						// 300 px view scrolls to 100.
						offset=tv.getLineCount()*tv.getLineHeight();
						 
		                if(offset>tv.getHeight())
		                    tv.scrollTo(0,offset-tv.getHeight());

		                DemoList.rfidreader.ReaderHardware.YW_Buzzer(5, 5, 1);
					}
					
				}
			}
		);
	}
}
