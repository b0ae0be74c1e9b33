/*
 * Reads and writes one 16-byte block of a type A card that needs key authentication. Both handlers
 * check the block number and the 6-byte key first, then request a card, run anticollision and
 * select, and show the UID. They pick key A or key B from the radio button and authenticate that
 * block before reading or writing it. The write handler also checks the 16 data bytes before
 * touching the card, so bad input never starts a card exchange. The boxes are shared, so a read
 * fills the data that a later write sends.
 */
package com.example.yoworfidreaderdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

public class M1 extends Activity 
{
	private TextView txtCardNo;
	private EditText edtBlockID;
	private EditText edtKey;
	private EditText edtData;

	private RadioButton rbKeyA;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{				
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_m1);
		rbKeyA = (RadioButton)findViewById(R.id.rbkeya);

		txtCardNo = (TextView) findViewById(R.id.txtcardno);		// 显示卡号

		edtKey = (EditText) findViewById(R.id.edtkey);
		// Twelve hex digits, the 6 bytes that the key check expects.
		edtKey.setText("FFFFFFFFFFFF");

		edtBlockID = (EditText) findViewById(R.id.edtblock);
		edtBlockID.setText("1");

		edtData = (EditText) findViewById(R.id.edtdata);
		// 32 hex digits, the 16 bytes that the write check expects.
		edtData.setText("11111111111111112222222222222222");

		Button readcard = (Button) findViewById(R.id.btnreadCard);	// 按下按钮显示读完内容
		readcard.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{			
				int status;
				byte[] UID;
				txtCardNo.setText("");
				edtData.setText("");

				// ValidInt returns -1 for text that does not parse or that exceeds 63, and passes
				// negatives through, so any value below zero is rejected.
				int readBlockID = DemoList.ValidInt(edtBlockID.getText()
						.toString(), 63);

				if (readBlockID < 0) 
				{
					DemoList.dialog("块号必须是0-63", M1.this);

					return;
				}

				if (DemoList.ValidHexString(edtKey.getText().toString(), 6) == false) 
				{
					DemoList.dialog("密钥必须是6字节16进制", M1.this);

					return;
				}

				status = DemoList.rfidreader.ISO14443A.YW_RequestCard(DemoList.rfidreader.ISO14443A.REQUESTMODE_ALL);

				// A failure to request or select a card ends the handler silently, with no dialog.
				if (status < 0) 					
								
					return;

				UID = DemoList.rfidreader.ISO14443A.YW_AntiCollideAndSelect(DemoList.rfidreader.ISO14443A.MULTIMODE_ONE);
							
				if (UID != null) 
				{
					txtCardNo.setText("卡号：" + DemoList.bytesToHexString(UID));
										
					// Whichever option is not key A counts as key B.
					byte KeyMode=DemoList.rfidreader.ISO14443A.Key_A;		// A密钥
					
					if(rbKeyA.isChecked()==false)
						KeyMode=DemoList.rfidreader.ISO14443A.Key_B;			// B密钥

					// Authenticates against the given block number, using key bytes converted from
					// the validated text.
					status = DemoList.rfidreader.ISO14443A.YW_KeyAuthorization(KeyMode, readBlockID,DemoList.HexStringtoBytes(edtKey.getText().toString()));

					if (status < 0) 
					{
						DemoList.dialog("密钥认证错误", M1.this);
						return;
					} 
					else 
					{
						byte[] Data = DemoList.rfidreader.ISO14443A.YW_ReadaBlock(readBlockID);

						// The data box was cleared before the read, so on this failure it stays
						// empty.
						if (Data == null) 
						{
							DemoList.dialog("读取块失败", M1.this);
							return;
						} 
						else 
						{
							edtData.setText(DemoList.bytesToHexString(Data));
							DemoList.rfidreader.ReaderHardware.YW_Buzzer(5,5, 1);

							
						}
					}
				}

			}
		});
		
		Button writedata = (Button) findViewById(R.id.btnwritedata);// 按下按钮写入块数据
		
		writedata.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{			
				int status;
				byte[] UID;
				txtCardNo.setText("");

				int writeBlockID = DemoList.ValidInt(edtBlockID.getText().toString(), 63);

				if (writeBlockID < 0) 
				{
					DemoList.dialog("块号必须是0-63", M1.this);
					
					return;
				}

				if (DemoList.ValidHexString(edtKey.getText().toString(), 6) == false) 
				{
					DemoList.dialog("密钥必须是6字节16进制", M1.this);
					
					return;
				}
				
				if (DemoList.ValidHexString(edtData.getText().toString(), 16) == false) 
				{
					DemoList.dialog("数据必须是16字节16进制", M1.this);
					
					return;
				}
				
				status = DemoList.rfidreader.ISO14443A.YW_RequestCard(DemoList.rfidreader.ISO14443A.REQUESTMODE_ALL);

				if (status < 0) 										
					return;

				UID = DemoList.rfidreader.ISO14443A.YW_AntiCollideAndSelect(DemoList.rfidreader.ISO14443A.MULTIMODE_ONE);
				
				// Here a null UID returns early; the read handler instead skips its body under if
				// (UID != null).
				if ( UID==null )										
					return;

				txtCardNo.setText("卡号：" + DemoList.bytesToHexString(UID));

				byte KeyMode=DemoList.rfidreader.ISO14443A.Key_A;		// A密钥
				
				if(rbKeyA.isChecked()==false)
					KeyMode=DemoList.rfidreader.ISO14443A.Key_B;			// B密钥

				status=DemoList.rfidreader.ISO14443A.YW_KeyAuthorization(KeyMode, writeBlockID,DemoList.HexStringtoBytes(edtKey.getText().toString()));
												
				if(status<0)
				{	
					DemoList.dialog("密钥认证错误", M1.this);
				
					return;
				}
				
				byte[] Data = DemoList.HexStringtoBytes(edtData.getText()
								.toString());
				
				// Zero or less from the write counts as failure; the buzzer sounds only on
				// success.
				if(DemoList.rfidreader.ISO14443A.YW_WriteaBlock(writeBlockID, Data)<=0)
				{
					DemoList.dialog("数据写入失败", M1.this);//写失败
					
					return;
				}
				else
				{
					DemoList.dialog("数据写入成功", M1.this);

					DemoList.rfidreader.ReaderHardware.YW_Buzzer(5,5, 1);
					return;
				}
			}
		});
	}
}
