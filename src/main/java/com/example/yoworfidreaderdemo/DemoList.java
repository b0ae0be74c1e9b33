/*
 * Builds the start screen: onCreate makes a new reader, calls TryUSB on it, then lists seven
 * entries from getData in a ListView. Each click first calls Initial on the reader. Only if that
 * succeeds does it set a card search mode, for most entries, and start the chosen screen. The
 * static helpers below do the hex and number conversion, input checks and message dialogs that the
 * other screens call.
 */
package com.example.yoworfidreaderdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import solbero.usbreader;

/**
 * Demo list. It creates the shared reader that every other screen reaches through the static
 * rfidreader field.
 */
public class DemoList extends Activity										//主程序窗口,完成USB设备初始化
{
	private ListView listView;
	
	public static usbreader rfidreader;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// A new reader replaces the static one each time this activity is created, and TryUSB runs
		// before the list appears.
		rfidreader=new usbreader();
		
		rfidreader.TryUSB(this);
			
		listView = new ListView(this);
		
		listView.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_expandable_list_item_1,getData()));
		
		setContentView(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				Intent intent;
				
				// Initial runs on every click, not once; when it fails, a dialog shows and no
				// screen opens.
				if(!rfidreader.Initial(DemoList.this))//初始化读写器
				{
					DemoList.dialog("NFC读写器连接失败", DemoList.this);
					return;
				}
				
				// Positions follow the order of getData; the hardware screen at position 0 opens
				// without setting a search mode.
				if(position==0)
				{	
					intent=new Intent();
					intent.setClass(DemoList.this, Hard.class);
					startActivity(intent);
				}
				
				if(position==1)							//M1读非加密区卡号
				{			
					// The search-card mode is set before the screen opens because that screen does
					// not set it; the PSAM screen leaves the mode unchanged.
					rfidreader.ReaderHardware.YW_SearchCardMode(rfidreader.ReaderHardware.SEARCHCARDMODE_14443A);//A卡询卡模式
					
					intent=new Intent();
					intent.setClass(DemoList.this, ReadCard.class);
					startActivity(intent);
				}
				
				if(position==2)							//M1读写块数据
				{					
					rfidreader.ReaderHardware.YW_SearchCardMode(rfidreader.ReaderHardware.SEARCHCARDMODE_14443A);//A卡询卡模式
					
					intent=new Intent();
					intent.setClass(DemoList.this, M1.class);
					startActivity(intent);
				}
				
				
				if(position==3)							//读身份证卡号
				{					
					rfidreader.ReaderHardware.YW_SearchCardMode(rfidreader.ReaderHardware.SEARCHCARDMODE_14443B);//B卡询卡模式
					
					intent=new Intent();
					intent.setClass(DemoList.this, ID2Card.class);
					startActivity(intent);
				}
				

				if(position==4)							//读15693卡卡号,数据传输,块写
				{					
				
					rfidreader.ReaderHardware.YW_SearchCardMode(rfidreader.ReaderHardware.SEARCHCARDMODE_15693);//15693询卡模式
								
					intent=new Intent();
					intent.setClass(DemoList.this, ISO15693Card.class);
					startActivity(intent);
				}
					
				if(position==5)							//CPU卡操作
				{					
					rfidreader.ReaderHardware.YW_SearchCardMode(rfidreader.ReaderHardware.SEARCHCARDMODE_14443A);//A卡询卡模式

					intent=new Intent();
					intent.setClass(DemoList.this, CPU.class);
					startActivity(intent);
				}
	
				if(position==6)							//PSAM卡操作
				{					
					intent=new Intent();
					intent.setClass(DemoList.this, SAM.class);
					startActivity(intent);
				}
	
			
				
			}
		});

	}
	
	/**
	 * Entries in list order; the index of each one is the position in the click handler.
	 */
	private List<String> getData()
	{
		List<String> data=new ArrayList<String>();
		
		data.add("读卡器硬件控制(YW-607,YW-605HA)");		
		data.add("M1卡读卡号(YW-607,YW-605HA)");
		data.add("M1卡读写块数据(YW-607,YW-605HA)");
	
		data.add("读身份证卡号(YW-607)");
		data.add("读写15693卡(YW-607)");
	
		data.add("CPU卡操作(FM1208)(YW-607,YW-605HA)");
		data.add("PSAM卡操作(YW-607,YW-605HA,选配)");
	

		return data;
	}
	
	/**
	 * Shows a titled message with one confirm button that only dismisses it; show() does not
	 * block, so callers return right after calling this.
	 */
	public static void dialog(String str,Context context) 
    { 
        AlertDialog.Builder builder = new AlertDialog.Builder(context); 
		
        builder.setMessage(str); 
		
        builder.setTitle("提示");
		
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() 
        { 
            @Override
            public void onClick(DialogInterface dialog, int which) { 
            dialog.dismiss(); 
            }
		}); 
		
        builder.create().show(); 
    } 
	
	/**
	 * Each byte is masked to 0..255 and padded to two digits, e.g. {0x0A, (byte)0xFF} gives "0AFF"
	 * in upper case; null or empty input gives null, not an empty string.
	 */
	public static String bytesToHexString(byte[] src)
	{
		
	   StringBuilder stringBuilder = new StringBuilder("");
	   if (src == null || src.length <= 0) 
	    {
	        return null;
	    }
	    for (int i = 0; i < src.length; i++) 
	    {
	        int v = src[i] & 0xFF;
	        String hv = Integer.toHexString(v);
	        if (hv.length() < 2) 
	        {
	            stringBuilder.append(0);
	        }
	        stringBuilder.append(hv);
	    }
	    return stringBuilder.toString().toUpperCase();		//返回字节型数组转换成的字符串
	}
	
	/*检查HEX格式,字节个数*/
	
	public static boolean ValidHexString(String src,int StringLen)				//校验十六进制格式输入框是否准确
	{
		// Spaces are dropped first, so "11 22" counts as 2 bytes; the remaining digit count must
		// equal StringLen*2 exactly, e.g. 12 digits for a 6-byte key.
		src=src.replace(" ", "");
		
		if(src.length()==StringLen*2)
		{
			int i;
			for(i=0;i<src.length();i++)
			{
				char c = src.charAt(i);

		        if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') ||(c >= 'a' && c <= 'f'))
		        {
		        	
		        }
		        else
		        	return false;
			}
			
			return true;
		}	
		return false;
	}

	/**
	 * Returns -1 for text that does not parse or that exceeds MaxValue, e.g. "64" with MaxValue
	 * 63; a negative number passes through unchanged, so callers reject any result below zero.
	 */
	public static int ValidInt(String src,int MaxValue)							//简单验证数值类型输入的合法性
	{
		int a;

		try
		{
			a=Integer.parseInt(src);
		}
		catch(Exception e) 
		{ 
			a=-1;
		}
	
		if(a>MaxValue)
			a=-1;
		
		return a;
	}
	
	/**
	 * Does no checking of its own; callers run ValidHexString first, so the input is an even count
	 * of hex digits. Each pair becomes one byte, e.g. "0084" gives {0x00, (byte)0x84}.
	 */
	public static byte[] HexStringtoBytes(String src)	//输入hex格式的字符串输出字节型数组
	{
		int i,i1;
		char[] chs;
		
		src=src.replace(" ", "");

		byte[] res=new byte[src.length()/2];
		
		chs=src.toCharArray();
		
		for(i=0,i1=0;i<chs.length;i+=2,i1++)
		{
			res[i1]=(byte)Integer.parseInt(new String(chs,i,2),16);
		}

		return res;
	}
	
	public static String Get10DecFromCardNo(byte [] CardNo)	//把卡号字节型数据转换成长整型数,即10进制卡号
	{
		long Card10dec;

		// CardNo[0] is the lowest byte and CardNo[3] the highest. Byte 3 is widened to long before
		// the shift, so a set top bit stays positive, e.g. {0x01,0,0,0x80} gives 2147483649. At
		// least 4 bytes are read.
		Card10dec=(((long)(CardNo[3]&0xff)<<24) | 
		((CardNo[2]&0xff)<<16) |
		((CardNo[1]&0xff)<<8) |
		(CardNo[0]&0xff));
		
		return String.format("%10d",Card10dec);
		
	}
	
}
