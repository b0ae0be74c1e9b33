/*
 * Drives a contactless CPU card through the shared reader held in DemoList. The reset button
 * requests a type A card, runs anticollision and select, and shows the UID. It then calls
 * YW_TypeA_Reset and shows that reply in hex. The COS button checks the hex text in the input box,
 * sends those bytes with YW_TypeA_COS and shows the reply; it does no request or select of its
 * own.
 */
package com.example.yoworfidreaderdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class CPU extends Activity 
{
	private TextView txtCardNo;				//显示卡号
	private TextView txtData;				//显示返回的数据

	private EditText edtCOS;				//COS指令输入 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cpu);
	
		edtCOS=(EditText)findViewById(R.id.edtcpucos);
		// Default command of 10 hex digits, which the COS handler reads as 5 bytes.
		edtCOS.setText("0084000008");
		
		txtData=(TextView)findViewById(R.id.txtcpuback);
		txtCardNo=(TextView)findViewById(R.id.txtcpuUID);	

		Button btncpureset=(Button)findViewById(R.id.btncpureset);		//CPU卡复位
		btncpureset.setOnClickListener(new View.OnClickListener()	//CPU卡复位
		{
			@Override
			public void onClick(View v) 
			{			
				txtCardNo.setText("");								
				txtData.setText("");
				int status;
				byte[] UID;
				byte[] Data;
			
				status=DemoList.rfidreader.ISO14443A.YW_RequestCard(DemoList.rfidreader.ISO14443A.REQUESTMODE_ALL);
				
				// A negative status means no card answered; the handler ends without a message and
				// leaves both fields blank.
				if(status<0)
					return;
		
				UID=DemoList.rfidreader.ISO14443A.YW_AntiCollideAndSelect(DemoList.rfidreader.ISO14443A.MULTIMODE_ONE);

				if(UID!=null)
				{					
					txtCardNo.setText("卡号："+DemoList.bytesToHexString(UID));
										
					Data=DemoList.rfidreader.ISO14443A.YW_TypeA_Reset(DemoList.rfidreader.ISO14443A.REQUESTMODE_ALL,DemoList.rfidreader.ISO14443A.MULTIMODE_ONE);
	
					if(Data==null)
					{
						DemoList.dialog("CPU卡复位失败", CPU.this);
						return;
					}
		
					txtData.setText(DemoList.bytesToHexString(Data));	//显示返回的数据
					
					DemoList.rfidreader.ReaderHardware.YW_Buzzer(5, 5, 1);
				}
			}
		});
		
		Button btncpucos=(Button)findViewById(R.id.btncpucos);			//执行CPU指令
		btncpucos.setOnClickListener(new View.OnClickListener() 			//执行CPU指令
		{					
			@Override
			public void onClick(View v) 
			{						
				txtCardNo.setText("");								//清除卡号
				txtData.setText("");
				byte[] Data;
	
				int COSLen = edtCOS.getText().toString().length();
				
				// The length is measured on the raw text, so 10 characters give COSLen/2 = 5 bytes
				// for ValidHexString to expect.
				if(COSLen%2!=0)
				{
					DemoList.dialog("COS指令必须是16进制字节,确认字节是否完整", CPU.this);
					return;
				}
	
				if(DemoList.ValidHexString(edtCOS.getText().toString(), COSLen/2)==false)		//校验COS指令输入框
				{
					DemoList.dialog("COS指令必须是16进制字节", CPU.this);
					return;
				}


				Data=DemoList.rfidreader.ISO14443A.YW_TypeA_COS(DemoList.HexStringtoBytes(edtCOS.getText().toString()));

				if(Data==null)
				{
					DemoList.dialog("CPU卡执行COS失败", CPU.this);
					return;
				}
		
				txtData.setText(DemoList.bytesToHexString(Data));		//显示返回的数据
				
				// The buzzer sounds only after a reply is shown, because every failure path
				// returns before this line.
				DemoList.rfidreader.ReaderHardware.YW_Buzzer(5, 5, 1);
				
			}
		});	
	}
}
