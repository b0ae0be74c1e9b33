/*
 * Drives the PSAM slot of the shared reader. One button resets the SAM and shows its reset reply
 * in hex, and the other sends the hex command typed in the edit box and shows the reply. A failure
 * opens a dialog, and a success sounds the buzzer.
 */
package com.example.yoworfidreaderdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SAM extends Activity {
	private TextView txtData;
	private EditText  edtCOS;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sam);
		edtCOS=(EditText)this.findViewById(R.id.edtsamcos);
		edtCOS.setText("0084000008");
		txtData=(TextView)this.findViewById(R.id.txtsamback);
		Button btn=(Button)this.findViewById(R.id.btnsamreset);	
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Cleared first so a failed call does not leave the previous press's reply on
				// screen.
				txtData.setText("");
				byte[] Data=DemoList.rfidreader.PSAM.YW_SAM_Reset();
				if(Data==null)
					DemoList.dialog("SAM卡复位失败", SAM.this);
				else
				{
				    txtData.setText(DemoList.bytesToHexString(Data));
				    DemoList.rfidreader.ReaderHardware.YW_Buzzer(5, 5, 1);
				}
			}
		});
		
		btn=(Button)this.findViewById(R.id.btnsamcos);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				txtData.setText("");
				int CosLen=edtCOS.getText().toString().length();	
				// Odd length means a half byte; this is checked first so CosLen/2 below is an
				// exact byte count, for example ten characters give five bytes.
				if(CosLen%2!=0)
				{				
					DemoList.dialog("COS指令必须是16进制字节,确认字节是否完整", SAM.this);			
				}
				else if(!DemoList.ValidHexString(edtCOS.getText().toString(), CosLen/2))
				{
					DemoList.dialog("COS指令必须是16进制字节", SAM.this);				
				}
				else
				{
					// Runs only after both checks pass, so HexStringtoBytes gets an even-length
					// hex string.
					byte[] Data=DemoList.rfidreader.PSAM.YW_SAM_COS(DemoList.HexStringtoBytes(edtCOS.getText().toString()));
					if(Data==null)
						DemoList.dialog("SAM卡执行COS失败", SAM.this);
					else
					{
					    txtData.setText(DemoList.bytesToHexString(Data));
					    DemoList.rfidreader.ReaderHardware.YW_Buzzer(5, 5, 1);
					}
				}
			}
		});
	}
}
