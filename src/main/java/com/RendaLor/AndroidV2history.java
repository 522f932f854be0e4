package com.RendaLor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.RendaLor.History.Record;
import com.RendaLor.History.WriteXML;
import com.RendaLor.MESourceLayer.StreamData;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Device list. Picking a saved device or entering a new one hands its values to the player view
 * through StreamData, moves it to the top of the history file and returns RESULT_OK.
 */
public class AndroidV2history extends Activity {
	// name, address, port, user, password, channel count, channel
	private int[]		Edit_List={R.id.showname,R.id.address,R.id.port,R.id.username,R.id.password,R.id.maxchannel,R.id.channel};
	private EditText[]	mEdit=new EditText[7];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.devicelist);
		setContentView(R.layout.history);
		for(int i=0;i<7;i++)
			mEdit[i]=(EditText)findViewById(Edit_List[i]);

		List<String> names=new ArrayList<String>();
		for(Record r : StreamData.myHistoryRecList)
			names.add(r.ShowName);
		ListView list=(ListView)findViewById(R.id.historylist);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				Record r=StreamData.myHistoryRecList.get(position);
				Choose(r, Integer.parseInt(r.CurrentC));
			}
		});
		findViewById(R.id.ok).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String[] t=new String[7];
				for(int i=0;i<7;i++)
					t[i]=mEdit[i].getText().toString().trim();
				// The channel is 0-based like CurrentC; empty means 0.
				int ch=t[6].length()==0 ? 0 : Integer.parseInt(t[6]);
				Record r=new Record();
				r.ShowName=t[0];
				r.Address=t[1];
				r.Port=t[2];
				r.UserName=t[3];
				r.Password=t[4];
				r.MaxChannel=t[5];
				r.CurrentC=String.valueOf(ch);
				Choose(r, ch);
			}
		});
	}

	/**
	 * Makes r current, puts it first in the history (dropping entries with the same address, port
	 * and user), saves the history and closes with RESULT_OK.
	 */
	private void Choose(Record r, int channel)
	{
		StreamData.SHOWNAME		= r.ShowName;
		StreamData.ADDRESS		= r.Address;
		StreamData.PORT			= r.Port;
		StreamData.USERID		= r.UserName;
		StreamData.PASSWORD		= r.Password;
		StreamData.MaxChannel	= r.MaxChannel;
		StreamData.CurrentChannel = channel;

		List<Record> l=StreamData.myHistoryRecList;
		for(int i=l.size()-1;i>=0;i--)
		{
			Record o=l.get(i);
			if(o==r || (o.Address.equals(r.Address) && o.Port.equals(r.Port) && o.UserName.equals(r.UserName)))
				l.remove(i);
		}
		l.add(0, r);
		try
		{
			OutputStreamWriter writer=new OutputStreamWriter(new FileOutputStream(StreamData.RecordXmlname));
			WriteXML.Writeback(l, writer);
			writer.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		setResult(RESULT_OK);
		finish();
	}
}
