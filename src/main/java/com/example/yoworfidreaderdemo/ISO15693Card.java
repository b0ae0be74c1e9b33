/*
 * Reads and writes single blocks of an ISO 15693 card. Each button checks the block number, runs
 * inventory to get a UID and selects that card. It then reads one block or writes four bytes to
 * it. The block and data boxes are shared, so a read fills the data box that a later write sends.
 */
package com.example.yoworfidreaderdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ISO15693Card extends Activity 
{
	private TextView txtCardNo;
	private EditText edtBlockID;
	private EditText edtData;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_iso15693card);

		txtCardNo = (TextView) findViewById(R.id.txtcardUID);
		edtBlockID = (EditText) findViewById(R.id.edtblockiso15693);
		edtBlockID.setText("1");

		edtData = (EditText) findViewById(R.id.edtdataiso15693);
		edtData.setText("11223344");

		Button readcard = (Button) findViewById(R.id.btnreadCardiso15693);
		readcard.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				byte[] UID;
				txtCardNo.setText("");
				// Cleared first, so a failed read leaves the box empty.
				edtData.setText("");

				// ValidInt gives -1 for bad text or for values above 63; after the cast to byte,
				// 0..63 keep their value and -1 stays negative.
				byte readBlockID = (byte) DemoList.ValidInt(edtBlockID.getText().toString(), 63);

				if (readBlockID < 0) 
				{
					DemoList.dialog("块号必须是0-63", ISO15693Card.this);
					return;
				}

				UID = DemoList.rfidreader.ISO15693.YW_ISO15693_Inventory();

				// When no card is found, the handler ends without a message.
				if (UID != null) 
				{
					txtCardNo.setText(DemoList.bytesToHexString(UID));
					DemoList.rfidreader.ISO15693.YW_ISO15693_Select(DemoList.rfidreader.ISO15693.MODE_SELECT,UID);
												
					// Reads one block starting at the given number; the result of Select above is
					// not checked.
					byte[] BlockData = DemoList.rfidreader.ISO15693.YW_ISO15693_Read(readBlockID, (byte) 1);

					if (BlockData == null) 
					{
						DemoList.dialog("读卡内容失败", ISO15693Card.this);
						return;
					} 
					else 
					{
						edtData.setText(DemoList.bytesToHexString(BlockData));
						DemoList.rfidreader.ReaderHardware.YW_Buzzer(5, 5, 1);
					}
				}
			}
		});

		Button writedata = (Button) findViewById(R.id.btnwritedataiso15693);
		writedata.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				txtCardNo.setText("");
				
				byte writeBlockID = (byte) DemoList.ValidInt(edtBlockID.getText().toString(), 63);
				
				if (writeBlockID < 0) 
				{
					DemoList.dialog("块号必须是0-63", ISO15693Card.this);
					return;
				}
				
				// Four bytes means eight hex digits, as in the default 11223344.
				if (DemoList.ValidHexString(edtData.getText().toString(), 4) == false)
				{
					DemoList.dialog("数据必须是4字节16进制", ISO15693Card.this);
					return;
				}
				
				byte[] UID = DemoList.rfidreader.ISO15693.YW_ISO15693_Inventory();

				if (UID != null)
				{
					txtCardNo.setText(DemoList.bytesToHexString(UID));
					DemoList.rfidreader.ISO15693.YW_ISO15693_Select(DemoList.rfidreader.ISO15693.MODE_SELECT,UID);
					byte[] Data = DemoList.HexStringtoBytes(edtData.getText().toString());

					// A result of zero or less counts as failure.
					if (DemoList.rfidreader.ISO15693.YW_ISO15693_Write(writeBlockID,Data) <= 0)
					{
						DemoList.dialog("数据写入失败", ISO15693Card.this);// 写失败
								
						return;
					} 
					else 
					{
						DemoList.dialog("数据写入成功", ISO15693Card.this);
						DemoList.rfidreader.ReaderHardware.YW_Buzzer(5, 5, 1);// 写成功
						return;
					}
				}
			}
		});

	}
}
