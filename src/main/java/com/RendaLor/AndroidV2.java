/*
 * Runs a four-pane live-video viewer in which each pane has its own MEPlayerCore, connection
 * Record, channel number and channel-button page. At startup it loads the history and favorite XML
 * files, configures the four cores, and starts a background thread that polls each core's state.
 * The poller posts those states to UI-thread handlers, which update the status bar, show dialogs,
 * retry failed connections and unlock or lock the screen orientation. onTouch selects a pane,
 * toggles between single and four-pane layout on a double tap, switches channels, and turns button
 * presses and drags into PTZ commands. Confirming the exit dialog writes the favorites back before
 * the process is killed.
 */
package com.RendaLor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.RendaLor.History.ReadXML;
import com.RendaLor.History.Record;
import com.RendaLor.History.WriteXML;
import com.RendaLor.MEPlayerLayer.MEPlayerCore;
import com.RendaLor.MESourceLayer.StreamData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every per-pane array here has four slots and is indexed by pane number; CurrentSelectPlayer
 * picks which slot the buttons and PTZ gestures act on.
 */
public class AndroidV2 extends Activity implements OnClickListener, OnTouchListener {
	// ***********************************************
	// properties
	// ***********************************************
	
	private static final String LOG_TAG = "AndroidV2";
	//----------------dmss----------------
	public static final int RESULT_HISTORY = 1;
	/**
	 * Request code used when the device list is opened; onActivityResult uses it to reload the
	 * selected pane from StreamData.
	 */
	public static final int RESULT_MangerDeviceList = 2;
	public static final int RESULT_SNAP = 5;

	/**
	 * PTZ command codes passed to MEPlayerCore.SetPtz. MD_STOP goes first with a direction as the
	 * second argument to end that movement.
	 */
	public static final byte MD_STOP = 0x00;
	public static final byte ACTION_ZOOMReduce = 0x05;
	public static final byte ACTION_ZOOMADD = 0x06;
	public static final byte ACTION_FOCUSADD = 0x07;
	public static final byte ACTION_FOCUSReduce = 0x08;
	public static final byte MD_UP = 0x09;
	public static final byte MD_DOWN = 0x0A;
	public static final byte MD_LEFT = 0x0B;
	public static final byte MD_RIGHT = 0x0C;
	public static final byte ACTION_Circle_Add = 0x0D;
	public static final byte ACTION_Circle_Reduce = 0x0E;
	
	/**
	 * One snapshot flag per pane. The snap button sets the selected pane's flag only while that
	 * pane is playing and external storage is mounted.
	 */
	public static boolean [] mSnapPicture=new boolean[4];
	/**
	 * Shared flag read by the polling thread: while it is false, no states are posted. It is
	 * cleared when the device list opens and set again in onActivityResult.
	 */
	public static boolean IsinPlayerView=true;
	//----------------dmss----------------	

	// ***********************************************
	// components
	// ***********************************************
	// bars
	private LinearLayout 	PlayFourViewLinear;
	private LinearLayout 	StatuLinear;
	private LinearLayout	TitleLinear;
	
	// controls
	private ImageButton 	mPlay;
	private ImageButton 	mPause;
	private ImageButton 	mSnap;
	private ImageButton 	mSettings;
	private ImageButton 	mGroup;
	private ImageButton 	mGroup_Back;
	private ImageButton 	mAbout;
	private ImageButton 	mFull;
	private TextView 		mTitle;
	private LinearLayout 	mCLinear;
	private LinearLayout	mPlayLinear;
	/**
	 * Buttons 0 to 9 are PTZ controls, mapped through PTZ_List by index. Buttons 10 to 73 select
	 * channels 0 to 63 and show labels 1 to 64.
	 */
	private Button []		mCH=new Button[74];
	private boolean[]		mIsSel=new boolean[74];
	
	
	/**
	 * Indexed in step with mCH[0..9]. For example, pressing mCH[4] sends ACTION_ZOOMADD.
	 */
	private int[]			PTZ_List={MD_UP,MD_DOWN,MD_RIGHT,MD_LEFT,ACTION_ZOOMADD,ACTION_ZOOMReduce,ACTION_FOCUSADD,ACTION_FOCUSReduce,ACTION_Circle_Add,ACTION_Circle_Reduce};
	private int[]			IButton_List={R.id.ch1,R.id.ch2,R.id.ch3,R.id.ch4,R.id.ch5,R.id.ch6,R.id.ch7,R.id.ch8,
			R.id.ch9,R.id.ch10,R.id.ch11,R.id.ch12,R.id.ch13,R.id.ch14,R.id.ch15,R.id.ch16,R.id.ch17,R.id.ch18,
			R.id.ch19,R.id.ch20,R.id.ch21,R.id.ch22,R.id.ch23,R.id.ch24,R.id.ch25,R.id.ch26,R.id.ch27,R.id.ch28,
			R.id.ch29,R.id.ch30,R.id.ch31,R.id.ch32,R.id.ch33,R.id.ch34,R.id.ch35,R.id.ch36,R.id.ch37,R.id.ch38,
			R.id.ch39,R.id.ch40,R.id.ch41,R.id.ch42,R.id.ch43,R.id.ch44,R.id.ch45,R.id.ch46,R.id.ch47,R.id.ch48,
			R.id.ch49,R.id.ch50,R.id.ch51,R.id.ch52,R.id.ch53,R.id.ch54,R.id.ch55,R.id.ch56,R.id.ch57,R.id.ch58,
			R.id.ch59,R.id.ch60,R.id.ch61,R.id.ch62,R.id.ch63,R.id.ch64,R.id.ch65,R.id.ch66,R.id.ch67,R.id.ch68,
			R.id.ch69,R.id.ch70,R.id.ch71,R.id.ch72,R.id.ch73,R.id.ch74
			};
	
	/**
	 * Per pane, the index of the four-button channel page now shown. Page g covers buttons g*4+10
	 * through g*4+13.
	 */
	int []					mGroupNbr=new int[4];
	/**
	 * Per pane, the page count, ChannelNum rounded up to a multiple of four. For example, 10
	 * channels gives (10+3)/4 = 3 pages.
	 */
	int []		GroupNum=new int[4];
	int []		ChannelNum=new int[4];

	/**
	 * Value onTouch returns for channel buttons: false after ACTION_DOWN and true after ACTION_UP.
	 * Other actions return whatever the last one left.
	 */
	public boolean           flag = false;

	public short      CurrentChannel            = 0;
	
	public ImageView []		   mImageView=new ImageView[4];
	private   LinearLayout []  ImageLinearLayout=new LinearLayout[4];
	private   LinearLayout []  LinearLayout_Group=new LinearLayout[2];
	
	public    AnimationDrawable[]  paneAnimation=new AnimationDrawable[4];
	public    MEPlayerCore[]	     mPlayerCore=new MEPlayerCore[4];
	/**
	 * Zero-based channel each pane plays; channel button i-10 selects it.
	 */
	public    int [] 		  	 Player_Chanel=new int[4];
	public    String[] 	     Player_Title=new String[4];
	public    Record[] 			 CurrentRecord=new Record[4];
	public    TextView			 mStatusBar;
	
	/**
	 * Index of the pane that the play, pause, snap, group and PTZ controls act on. Changed only by
	 * ACTION_DOWN on a pane.
	 */
	int CurrentSelectPlayer=0;
	
	int screenWidth=0;
	int screenHeight=0;
	
	private Handler     stateHandler=null;
	private Handler     reconnectHandler=null;
	/**
	 * Loop condition of GetPlayerStateThread. Clearing it ends polling within about 500 ms.
	 */
	private boolean 	ThreadisTrue=false;
	
	
    /**
     * Touch-down anchor and the last 10 px step counts for each axis, used to turn drags on the
     * selected pane into PTZ steps.
     */
    public int	curposx=0;
	public int  curposy=0;
	public int  curposindex=0;
	public int  curposindexy=0;
	
	
	/**
	 * Created on the UI thread, so SetPtz runs there, called by the timer tasks of startPtzTimer.
	 * It targets whichever pane is selected when each message arrives, not the one selected when
	 * the timer started.
	 */
	final Handler ptzHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			mPlayerCore[CurrentSelectPlayer].SetPtz(msg.what,msg.what);
			super.handleMessage(msg);
		}
	};

	
	 /**
	  * Non-null only while a PTZ button is held; startPtzTimer and stopPtzTimer use it as the
	  * running marker.
	  */
	 public Timer ptzTimer= null;
	
	 /**
	  * Double-tap tracking: count of taps on pane whichView and the times of the first and second
	  * tap.
	  */
	 int 				 count=0;
	 int 			  whichView=0;
	long 				 firClick=0;
	long 				 secClick=0;
	
    // ***********************************************
    // bars callbacks/events
    // ***********************************************
	
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Starts locked to portrait; the stateHandler unlocks to the sensor once a pane plays and
    	// relocks when none is playing.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	setContentView(R.layout.main);   
    	
    	mPlay    		= (ImageButton)findViewById(R.id.play);
    	mPause	    	= (ImageButton)findViewById(R.id.pause);
    	mSnap 		    = (ImageButton)findViewById(R.id.snap);
        mSettings       = (ImageButton)findViewById(R.id.settings);
        mGroup   		= (ImageButton)findViewById(R.id.group);
        mGroup_Back   	= (ImageButton)findViewById(R.id.group1);
        mAbout   		= (ImageButton)findViewById(R.id.about);
        mTitle          = (TextView)   findViewById(R.id.maintitlebar);
        mCLinear        = (LinearLayout)findViewById(R.id.controllinear);
        mPlayLinear     = (LinearLayout)findViewById(R.id.playerlinear);
        PlayFourViewLinear = (LinearLayout)findViewById(R.id.Linear_Fourview);
        StatuLinear          = (LinearLayout)findViewById(R.id.Statulinear);
        TitleLinear     = (LinearLayout)findViewById(R.id.Titilelinear);
        mImageView[0]   = (ImageView)findViewById(R.id.imageview);
        mImageView[1]   = (ImageView)findViewById(R.id.imageview1);
        mImageView[2]   = (ImageView)findViewById(R.id.imageview2);
        mImageView[3]   = (ImageView)findViewById(R.id.imageview3);
        ImageLinearLayout[0]   = (LinearLayout)findViewById(R.id.LinearLayout_Image0);
        ImageLinearLayout[1]   = (LinearLayout)findViewById(R.id.LinearLayout_Image1);
        ImageLinearLayout[2]   = (LinearLayout)findViewById(R.id.LinearLayout_Image2);
        ImageLinearLayout[3]   = (LinearLayout)findViewById(R.id.LinearLayout_Image3);
        LinearLayout_Group[0]   = (LinearLayout)findViewById(R.id.LinearLayout_Group0);
        LinearLayout_Group[1]   = (LinearLayout)findViewById(R.id.LinearLayout_Group1);
        ImageLinearLayout[0].setBackgroundResource(R.drawable.fourview_1);
        ImageLinearLayout[1].setBackgroundResource(R.drawable.fourview_0);
        ImageLinearLayout[2].setBackgroundResource(R.drawable.fourview_0);
        ImageLinearLayout[3].setBackgroundResource(R.drawable.fourview_0);
        mStatusBar      = (TextView)findViewById(R.id.statusbar);
        
    	Display display = getWindowManager().getDefaultDisplay(); 
    	screenWidth = display.getWidth ();
    	screenHeight= display.getHeight();
    	
    	// Panes get this activity as touch listener, so selection, double tap and drag PTZ all run
    	// in onTouch.
    	for(int i=0;i<4;i++)
    	{
    		mImageView[i].setVisibility(View.VISIBLE);
    		mImageView[i].setScaleType(ScaleType.FIT_XY);
    		mImageView[i].setClickable(true);
    		mImageView[i].setOnTouchListener(this);
    	}
    	for(int i=0;i<74;i++){
    		mCH[i] = (Button) findViewById(IButton_List[i]);
        	// Channel buttons show one-based labels: mCH[10] shows 1 and mCH[73] shows 64. PTZ
        	// buttons keep their layout text.
        	if(i>9)
        		mCH[i].setText(String.valueOf(i-9));
        	mCH[i].setOnTouchListener(this);
            mIsSel[i]=false;
        }
		// Missing history file is created empty. Otherwise its first record becomes the default
		// connection in StreamData's static fields.
		try 
		{
			File file    = new File(StreamData.RecordXmlname);
			if(file.exists()==false)
			{
				file.createNewFile();
			}		
			else
			{
				FileInputStream fis = new FileInputStream(file);
				StreamData.myHistoryRecList=ReadXML.ReadoutXML(fis);
					
				if(StreamData.myHistoryRecList.size()>0)
				{
					StreamData.ADDRESS 		=	StreamData.myHistoryRecList.get(0).getAd();
					StreamData.PORT			= 	StreamData.myHistoryRecList.get(0).getPt();
					StreamData.USERID 		=	StreamData.myHistoryRecList.get(0).getUn();
					StreamData.PASSWORD 	=	StreamData.myHistoryRecList.get(0).getPw();
					StreamData.SHOWNAME 	=	StreamData.myHistoryRecList.get(0).getSn();
					StreamData.MaxChannel 	= 	StreamData.myHistoryRecList.get(0).getMC();
				}
				fis.close();
			}
		} 
		catch (IOException e) 
		{	
			e.printStackTrace();	
		}  
		
		// Gives StreamData a reference to this activity, set before any player core is created.
		StreamData.mContext=this;
		try{
			ThreadisTrue=true;
    		// Every pane gets a fresh core and a blank Record, with one page and 24 channels until
    		// the favorites are read.
    		for(int i=0;i<4;i++)
        	{
    			mGroupNbr[i]=0;
        		GroupNum[i]=1;
        		ChannelNum[i]=24;
            	mSnapPicture[i]=false;
            	mPlayerCore[i]         = new MEPlayerCore();
            	CurrentRecord[i]       = new Record();
        	}
    	} catch(Exception e){ e.printStackTrace();}
    	
    	// Favorites replace the blank Records by index, so for each loaded entry CurrentRecord[i]
    	// and the list hold the same object. Later edits to CurrentRecord fields are therefore
    	// written back by saveFavoriteRecord.
    	try 
		{
			File file    = new File(StreamData.FavoriteXmlname);
			if(file.exists()==false)
			{
				file.createNewFile();
			}		
			else
			{
				FileInputStream fis = new FileInputStream(file);
				StreamData.myFavoriteRecList=ReadXML.ReadoutXML(fis);	
				for(int i=0;i<StreamData.myFavoriteRecList.size();i++)
				{
					CurrentRecord[i]= StreamData.myFavoriteRecList.get(i);
				}
				fis.close();
				
			}
				
		} 
		catch (IOException e) 
		{	
			e.printStackTrace();	
		}
    	
    	// Port, CurrentC and MaxChannel are stored as strings and parsed here. A value that is not
    	// a number throws NumberFormatException out of onCreate.
    	for(int i=0;i<4;i++)
    	{  		
    		mPlayerCore[i].Init(CurrentRecord[i].Address,Integer.parseInt(CurrentRecord[i].Port),CurrentRecord[i].UserName,CurrentRecord[i].Password);
    		Player_Chanel[i]=Integer.parseInt(CurrentRecord[i].CurrentC);
    		ChannelNum[i]=Integer.parseInt(CurrentRecord[i].MaxChannel);
    		GroupNum[i] = (ChannelNum[i]+3)/4;
    		Player_Title[i]=CurrentRecord[i].ShowName;
    	}
    	// With no saved favorites, the four blank Records become the list, so exit saves one entry
    	// per pane.
    	if(StreamData.myFavoriteRecList.size()==0)
    	{
    		for(int i=0;i<4;i++)
    		{
    			StreamData.myFavoriteRecList.add(StreamData.myFavoriteRecList.size(),  CurrentRecord[i]);
    		}
    	}

    	
        if(mTitle!=null)
        {
        	mTitle.setText(Player_Title[0]);
        }
        // Page for the selected pane's channel. For example, channel 6 gives page 1, which is
        // buttons 14 to 17.
        mGroupNbr[CurrentSelectPlayer]=Player_Chanel[CurrentSelectPlayer]/4;
        
        // Hides every channel button and resets it to its unselected image. The image depends on
        // position in the page: positions 1 and 3 use ch12 and ch14, positions 0 and 2 use ch11.
        for(int k=10;k<74;k++)
    	{
    		mCH[k].setVisibility(View.GONE);
			if((k-10)%4==1)
				mCH[k].setBackgroundResource(R.drawable.ch12_0);	
    		else if((k-10)%4==3)
    			mCH[k].setBackgroundResource(R.drawable.ch14_0);	
    		else 
    			mCH[k].setBackgroundResource(R.drawable.ch11_0);	 	
    	}
        // Shows only the current page and highlights the button of the playing channel. For
        // example, channel 6 is button 16 at position 2, so it gets ch11_1.
        for(int j=mGroupNbr[CurrentSelectPlayer]*4+10;j<(mGroupNbr[CurrentSelectPlayer]+1)*4+10;j++)
        {
        	mCH[j].setVisibility(View.VISIBLE);
        	if(j==Player_Chanel[CurrentSelectPlayer]+10)
            {
            	mCH[j].setBackgroundResource(R.drawable.ch11_1);
            	if((j-10)%4==1)
    				mCH[j].setBackgroundResource(R.drawable.ch12_1);		
    			else if((j-10)%4==3)
    				mCH[j].setBackgroundResource(R.drawable.ch14_1);		
            }
        }
        
        
        mSettings.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// Opening the device list clears IsinPlayerView so the poller stops posting states
				// until the result comes back.
				Intent DeviceListview= new Intent(AndroidV2.this, AndroidV2history.class);
				IsinPlayerView=false;
			    startActivityForResult(DeviceListview, RESULT_MangerDeviceList);   
			}
        });
        mPlay.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				mPlayerCore[CurrentSelectPlayer].Player_Start(Player_Chanel[CurrentSelectPlayer],mImageView[CurrentSelectPlayer],CurrentSelectPlayer);
			}
        });
        mPause.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// Stops only a pane whose state is 1, the state the stateHandler treats as
				// playing.
				if(mPlayerCore[CurrentSelectPlayer].GetPlayerState()==1)
					mPlayerCore[CurrentSelectPlayer].Player_Stop();
			}
        });
        
        mSnap.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				if(GetPlayerState(CurrentSelectPlayer)==1)
				{	
					String SDCardState = Environment.getExternalStorageState();
					if (SDCardState.equals(Environment.MEDIA_MOUNTED))
					{
						mSnapPicture[CurrentSelectPlayer]=true; 					
						Toast.makeText(AndroidV2.this, R.string.savetips,Toast.LENGTH_SHORT).show();	
					} 
					else
					{			
						Toast.makeText(AndroidV2.this, R.string.NoSdcard,Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					Toast.makeText(AndroidV2.this, R.string.nopictips,Toast.LENGTH_SHORT).show();
				}
			}
        });
              
        // Steps to the next channel page of the selected pane and wraps after the last. For
        // example, with 3 pages and page 2 shown, buttons 10 to 21 are hidden, 10 to 13 shown, and
        // the page becomes 3%3 = 0.
        mGroup.setOnClickListener(new OnClickListener()
        {
        	@Override
			public void onClick(View v) 
        	{
        
        		// Loop only finds i equal to the current page. If the stored page is outside 0 to
        		// GroupNum-1, nothing changes.
        		for(int i=0;i<GroupNum[CurrentSelectPlayer];i++)
        		{
        			if(GroupNum[CurrentSelectPlayer]==1) mGroupNbr[CurrentSelectPlayer]=0;
        			if(i!=mGroupNbr[CurrentSelectPlayer])continue;
        			else
        			{
        				if(mGroupNbr[CurrentSelectPlayer]==GroupNum[CurrentSelectPlayer]-1)
        				{
            				for(int k=10;k<(GroupNum[CurrentSelectPlayer])*4+10;k++)
            				{
                		   		mCH[k].setVisibility(View.GONE);
            				}
                    		for(int j=10;j<14;j++)
                    		{
                    			mCH[j].setVisibility(View.VISIBLE);
                    		}
            			}
        				else
        				{
            				for(int k=10;k<(GroupNum[CurrentSelectPlayer])*4+10;k++)
            				{
                		   		mCH[k].setVisibility(View.GONE);
            				}
                    		for(int j=(i+1)*4+10;j<(i+2)*4+10;j++)
                    		{
                    			mCH[j].setVisibility(View.VISIBLE);
                    		}
            			}
                		// Modulo already wraps the page, so the following check never triggers for
                		// positive GroupNum.
                		mGroupNbr[CurrentSelectPlayer]=(mGroupNbr[CurrentSelectPlayer]+1)%GroupNum[CurrentSelectPlayer];
        				if(mGroupNbr[CurrentSelectPlayer]>GroupNum[CurrentSelectPlayer]-1)mGroupNbr[CurrentSelectPlayer]=0;
        				break;
            		}
            	}
        	}
        });
        // Steps to the previous channel page; from page 0 it jumps to the last page.
        mGroup_Back.setOnClickListener(new OnClickListener()
        {
        	@Override
			public void onClick(View v) 
        	{
        
        		for(int i=0;i<GroupNum[CurrentSelectPlayer];i++)
        		{
        			if(GroupNum[CurrentSelectPlayer]==1) mGroupNbr[CurrentSelectPlayer]=0;
        			if(i!=mGroupNbr[CurrentSelectPlayer])continue;
        			else
        			{
        				if(mGroupNbr[CurrentSelectPlayer]==0)
        				{
            				for(int k=10;k<GroupNum[CurrentSelectPlayer]*4+10;k++)
            				{
                		   		mCH[k].setVisibility(View.GONE);
            				}
                    		// Last page of the selected pane. For example, with 3 pages, buttons
                    		// 18 to 21.
                    		for(int j=(GroupNum[CurrentSelectPlayer]-1)*4+10;j<GroupNum[CurrentSelectPlayer]*4+10;j++)
                    		{
                    			mCH[j].setVisibility(View.VISIBLE);
                    		}
            			}
        				else
        				{
            				for(int k=10;k<GroupNum[CurrentSelectPlayer]*4+10;k++)
            				{
                		   		mCH[k].setVisibility(View.GONE);
            				}
                    		for(int j=(i-1)*4+10;j<i*4+10;j++)
                    		{
                    			mCH[j].setVisibility(View.VISIBLE);
                    		}
            			}
                		// Java's remainder keeps the sign, so (0-1)%3 is -1; the next line turns
                		// that into GroupNum-1.
                		mGroupNbr[CurrentSelectPlayer]=(mGroupNbr[CurrentSelectPlayer]-1)%GroupNum[CurrentSelectPlayer];
        				if(mGroupNbr[CurrentSelectPlayer]<0)mGroupNbr[CurrentSelectPlayer]=GroupNum[CurrentSelectPlayer]-1;
        				break;
            		}
            	}
        	}
        });
        mAbout.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				try
				{
					Intent about = new Intent(AndroidV2.this, AndroidV2About.class);
					startActivity(about);
				}
				catch (Exception e) 
				{	
					e.printStackTrace();	
				}   
			}
        });
 
        // Handles the failure states the poller forwards by starting playback of the same pane and
        // channel again. Code -10 first stops the core and then restarts it.
        reconnectHandler=new Handler()
        {
			@Override
			public void handleMessage(Message msg) 
			{
				
				if(msg.what==-9 || msg.what==-10 || msg.what==-11 )
				{
					if(msg.what==3)
					{
						Log.e("Reconect","Statue_ConnectFail");
						mStatusBar.setText(R.string.connectserverfail);
						
					}
					else if(msg.what==-9)
					{
						Log.e("Reconect","SDKError.NET_ERRO");
						mPlayerCore[msg.arg1].Player_Start(Player_Chanel[msg.arg1],mImageView[msg.arg1],msg.arg1);
					}
					else if(msg.what==-10)
					{
						Log.e("Reconect","SDKError.NET_NODATAERRO");
						mPlayerCore[msg.arg1].Player_Stop();
						mPlayerCore[msg.arg1].Player_Start(Player_Chanel[msg.arg1],mImageView[msg.arg1],msg.arg1);
					}
					else if(msg.what==-11)
					{
						Log.e("Reconect","SDKError.Exception_ERRO");
						mPlayerCore[msg.arg1].Player_Start(Player_Chanel[msg.arg1],mImageView[msg.arg1],msg.arg1);
					}
				}
				super.handleMessage(msg);
			}
        };
        // Runs on the UI thread for each polled state. msg.what is the state and msg.arg1 the
        // pane. Status bar text and play/pause buttons change only for the selected pane, while
        // stop and dialog cases act on any pane.
        stateHandler=new Handler()
        {
			@Override
			public void handleMessage(Message msg) 
			{
				
				int ret=msg.what;
				if(ret==0)
				{
					// State 0 shows the version text and the play button.
					if(msg.arg1==CurrentSelectPlayer)
					{
						mStatusBar.setText(R.string.version);
						mPlay.setVisibility(View.VISIBLE);
						mPause.setVisibility(View.GONE);
					}
				}
				else if(ret==3)
				{
					// State 3 stops the pane and reports the connection failure.
					mPlayerCore[msg.arg1].Player_Stop();
					openOptionsDialog(getResources().getString(R.string.connectserverfail));
				}
				else if(ret==-9)
				{
					if(msg.arg1==CurrentSelectPlayer)
					{
						mStatusBar.setText(R.string.networkerro);
					}
				}
				else if(ret==-10)
				{
					if(msg.arg1==CurrentSelectPlayer)
					{
						mStatusBar.setText(R.string.noresponse);
					}
				}
				else if(ret==1)
				{
					if(msg.arg1==CurrentSelectPlayer)
					{
						mStatusBar.setText(R.string.play);
						mPlay.setVisibility(View.GONE);
						mPause.setVisibility(View.VISIBLE);
					}
					// State 1 reads the channel count from the core, recomputes pages and enables
					// channel buttons up to that count. More than 64 channels would index past
					// mCH.
					ChannelNum[msg.arg1]=mPlayerCore[msg.arg1].Get_ChanelNum();                           //获取通道数	
					GroupNum[msg.arg1]=(ChannelNum[msg.arg1]+3)/4;          //换算组数
					for(int i=10;i<ChannelNum[msg.arg1]+10;i++)
					mCH[i].setClickable(true);
					// Once any pane plays, rotation follows the sensor; onConfigurationChanged
					// then hides the bars in landscape.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
				else if(ret==-1)
				{
					openOptionsDialog(getResources().getString(R.string.passworderro));
					mPlayerCore[msg.arg1].Player_Stop();
				}
				else if(ret==-2)
				{
					// On the first -2 the pane gets one automatic retry; a second -2 resets the
					// counter, stops the pane and shows the user error.
					if(mPlayerCore[msg.arg1].UserNameErrorIndex==0)
					{
						mPlayerCore[msg.arg1].UserNameErrorIndex=1;
						mPlayerCore[msg.arg1].Player_Start(Player_Chanel[msg.arg1],mImageView[msg.arg1],msg.arg1);
					}
					else
					{
						mPlayerCore[msg.arg1].UserNameErrorIndex=0;
						mPlayerCore[msg.arg1].Player_Stop();
						openOptionsDialog(getResources().getString(R.string.usererro));
					}
				}
				else if(ret==-3)
				{

						openOptionsDialog(getResources().getString(R.string.loginfail));
				}
				else if(ret==-5)
				{
					mPlayerCore[msg.arg1].Player_Stop();
					openOptionsDialog(getResources().getString(R.string.LockedUser));
				}
				else if(ret==4)
				{
					if(msg.arg1==CurrentSelectPlayer)
					{
						mStatusBar.setText(R.string.connectserver);
					}
				}
				else if(ret==5)
				{
					if(msg.arg1==CurrentSelectPlayer)
					{
						mStatusBar.setText(R.string.connectserversucess);
					}
				}
				else if(ret==-12)
				{
						openOptionsDialog(getResources().getString(R.string.invaliddevice));
						mPlayerCore[msg.arg1].Player_Stop();
						
				}
				
				else if(ret==-13)
				{
					mPlayerCore[msg.arg1].Player_Stop();
					openOptionsDialog(getResources().getString(R.string.Maxchannel));
				}
				else if(ret==2)
				{
					if(msg.arg1==CurrentSelectPlayer)
					{
						mStatusBar.setText(R.string.stop);
						mPlay.setVisibility(View.VISIBLE);
						mPause.setVisibility(View.GONE);
					}
					// Relocks portrait only when no pane reports state 1, so a stopped pane leaves
					// rotation free while another still plays.
					boolean HavealivePlayer=false;
					for(int i=0;i<4;i++)
					{
						int ret1=GetPlayerState(i);
						if(ret1==1)
						{
							HavealivePlayer=true;
							break;
						}
					}
					if(!HavealivePlayer)
					{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					
				}
				else if(ret==-4)
				{
					mPlayerCore[msg.arg1].Player_Stop();
					openOptionsDialog(getResources().getString(R.string.ReloginUser));
				}
				else if(ret==-6)
				{
					mPlayerCore[msg.arg1].Player_Stop();
					openOptionsDialog(getResources().getString(R.string.SystemBusy));
				}
				super.handleMessage(msg);
			}
        };
        
        
        // Started after both handlers are assigned, because the polling loop posts to them from
        // its first pass.
        Thread ThreadGetStatu=new Thread(new Runnable()
        {
        	@Override
			public synchronized void run()
        	{
        		GetPlayerStateThread();
        	}
        });
        
        // Lowered priority keeps the 500 ms polling loop below the UI thread.
        ThreadGetStatu.setPriority(Thread.NORM_PRIORITY-1);
        ThreadGetStatu.start();
    }
    /**
     * Starts a daemon timer that posts PTZ code i right away and then every 150 ms until
     * stopPtzTimer. It does nothing unless the selected pane is playing. If a timer already runs,
     * the new task is never scheduled and the old code keeps repeating.
     */
    public void startPtzTimer(final int i)
    {
    	if(GetPlayerState(CurrentSelectPlayer)==1)
    	{
    		 TimerTask tt = new TimerTask()
    		 {
    			 public void run()
    			 {
    				 Message message = new Message();
    				 message.what = i;
    				 Log.w("Test","!!!!!!!" + message.what);
    				 ptzHandler.sendMessage(message);
    			 }
    		 };
    		 if(ptzTimer==null)
    		 {
    			 ptzTimer = new Timer(true);
    			 ptzTimer.schedule(tt, 0,150);
    		 }
    	}
    }
    
    /**
     * Cancelling and clearing the field lets the next startPtzTimer create a new timer, since a
     * cancelled Timer takes no more tasks.
     */
    public void stopPtzTimer()
    {
    	if(ptzTimer != null)
    	{
    		ptzTimer.cancel();
    		ptzTimer = null;
    	}
    }
	//configuration
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
	    // Only a device-list result reloads the selected pane; a snapshot result is just logged.
	    if (RESULT_MangerDeviceList == requestCode)
	    {
	    	try
	    	{
	    		IsinPlayerView=true;
	    		// Any empty field among SHOWNAME, ADDRESS, PORT or MaxChannel leaves the pane
	    		// unchanged. Any exception inside is caught with no action, so the steps done
	    		// before it remain.
	    		if(!"".equals(StreamData.SHOWNAME) && !"".equals(StreamData.ADDRESS) && !"".equals(StreamData.PORT) && !"".equals(StreamData.MaxChannel))
	    		{
			    	Player_Title[CurrentSelectPlayer]=StreamData.SHOWNAME;
			    	
			    	if(mTitle!=null)
			        {
			        	mTitle.setText(Player_Title[CurrentSelectPlayer]);
			        }
			    	ChannelNum[CurrentSelectPlayer]=Integer.parseInt(StreamData.MaxChannel);                           //获取通道数	
			    	// Same rounding up as in onCreate, done in two steps. For example, 10 channels
			    	// gives 10/4 = 2, plus 1 for the remainder, so 3 pages.
			    	GroupNum[CurrentSelectPlayer]=ChannelNum[CurrentSelectPlayer]/4;          //换算组数
			    	if((ChannelNum[CurrentSelectPlayer]%4)!=0)GroupNum[CurrentSelectPlayer]=GroupNum[CurrentSelectPlayer]+1;
			        Player_Chanel[CurrentSelectPlayer]=StreamData.CurrentChannel;  
				      mGroupNbr[CurrentSelectPlayer]=Player_Chanel[CurrentSelectPlayer]/4;
		            for(int k=10;k<74;k++)
		        	{
		        		mCH[k].setVisibility(View.GONE);
		    			if((k-10)%4==1)
		    				mCH[k].setBackgroundResource(R.drawable.ch12_0);	
		        		else if((k-10)%4==3)
		        			mCH[k].setBackgroundResource(R.drawable.ch14_0);	
		        		else 
		        			mCH[k].setBackgroundResource(R.drawable.ch11_0);	 	
		        	}
		            for(int j=mGroupNbr[CurrentSelectPlayer]*4+10;j<(mGroupNbr[CurrentSelectPlayer]+1)*4+10;j++)
		            {
		            	mCH[j].setVisibility(View.VISIBLE);
		            	if(j==Player_Chanel[CurrentSelectPlayer]+10)
				        {
		            		if((j-10)%4==1)
		        				mCH[j].setBackgroundResource(R.drawable.ch12_1);		
		        			else if((j-10)%4==3)
		        				mCH[j].setBackgroundResource(R.drawable.ch14_1);	
		        			else 
		        				mCH[j].setBackgroundResource(R.drawable.ch11_1);	
				        }              	
		            }
	            	// Reinitializes the selected core with the new connection and copies the
	            	// values into its Record. That Record may be an element of the favorites list
	            	// that is saved on exit.
	            	mPlayerCore[CurrentSelectPlayer].Init(StreamData.ADDRESS,Integer.parseInt(StreamData.PORT),StreamData.USERID,StreamData.PASSWORD);
	            	 
	            	CurrentRecord[CurrentSelectPlayer].Address    =StreamData.ADDRESS;
	                CurrentRecord[CurrentSelectPlayer].Port       =StreamData.PORT;
	                CurrentRecord[CurrentSelectPlayer].UserName   =StreamData.USERID;
	                CurrentRecord[CurrentSelectPlayer].Password   =StreamData.PASSWORD;
	                CurrentRecord[CurrentSelectPlayer].ShowName   =StreamData.SHOWNAME;
	                CurrentRecord[CurrentSelectPlayer].CurrentC   =String.valueOf(Player_Chanel[CurrentSelectPlayer]);
	                CurrentRecord[CurrentSelectPlayer].MaxChannel =String.valueOf(ChannelNum[CurrentSelectPlayer]);
	            	mPlayerCore[CurrentSelectPlayer].Player_Start(Player_Chanel[CurrentSelectPlayer],mImageView[CurrentSelectPlayer],CurrentSelectPlayer);
	    		}		               
	    	}
	         catch (Exception e) 
	         {	
	         }          
          }
	    
	    else if(RESULT_SNAP == requestCode)
	    {
	    	Log.i(LOG_TAG,"RESULT_SNAP");
	    }
    }
    // ***********************************************
    // right icons callbacks/events
    // ***********************************************
	public void onClick(View v) {
    }
	
	/**
	 * Serves panes, channel buttons and PTZ buttons. Pane handling on ACTION_DOWN changes the
	 * selection first, so the channel and PTZ parts below act on the pane just touched.
	 */
	public boolean onTouch(View arg0, MotionEvent event) 
	{
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			for(int i=0;i<4;i++)
			{
				if(arg0==mImageView[i])
				{
					CurrentSelectPlayer=i;
					// Highlight frame is drawn only when the pane has no running animation, so a
					// running animation keeps its own background.
					if(paneAnimation[i]!=null)
					{
						if(paneAnimation[i].isRunning()==false)
						{
							ImageLinearLayout[i].setBackgroundResource(R.drawable.fourview_1);
						}
					}
					else
						ImageLinearLayout[i].setBackgroundResource(R.drawable.fourview_1);
					// Only the selected pane keeps audio; the other three are paused.
					for(int j=0;j<4;j++)
					{
						if(i!=j)
						{
							mPlayerCore[j].PauseVoice();
							if(paneAnimation[j]!=null)
							{
								if(paneAnimation[j].isRunning()==false)
								{
									ImageLinearLayout[j].setBackgroundResource(R.drawable.fourview_0);
								}
							}
							else	
								ImageLinearLayout[j].setBackgroundResource(R.drawable.fourview_0);
						}
						else
						{
							mPlayerCore[j].ResumeVoice();
						}
					}
					
					if(mTitle!=null)
			        {
			        	mTitle.setText(Player_Title[CurrentSelectPlayer]);
			        }
					
					// Rebuilds the channel page for the newly selected pane, as in onCreate.
					mGroupNbr[CurrentSelectPlayer]=Player_Chanel[CurrentSelectPlayer]/4;
		            for(int k=10;k<74;k++)
		        	{
		        		mCH[k].setVisibility(View.GONE);
		    			if((k-10)%4==1)
		    				mCH[k].setBackgroundResource(R.drawable.ch12_0);	
		        		else if((k-10)%4==3)
		        			mCH[k].setBackgroundResource(R.drawable.ch14_0);	
		        		else 
		        			mCH[k].setBackgroundResource(R.drawable.ch11_0);	 	
		        	}
		            for(int j=mGroupNbr[CurrentSelectPlayer]*4+10;j<(mGroupNbr[CurrentSelectPlayer]+1)*4+10;j++)
		            {
		            	mCH[j].setVisibility(View.VISIBLE);
		            	if(j==Player_Chanel[CurrentSelectPlayer]+10)
				        {
		            		if((j-10)%4==1)
		        				mCH[j].setBackgroundResource(R.drawable.ch12_1);		
		        			else if((j-10)%4==3)
		        				mCH[j].setBackgroundResource(R.drawable.ch14_1);	
		        			else 
		        				mCH[j].setBackgroundResource(R.drawable.ch11_1);	
				        }              	
		            }
					
		            // double tap on the same view within 800 ms toggles single/four view
		            if(whichView==CurrentSelectPlayer)count++;
					else
					{
						count =1;
						firClick=0;
						secClick=0;
					}
					
					// firClick holds the first tap; the second tap counts only if it follows
					// within 800 ms.
					whichView=CurrentSelectPlayer;
				    if(count==1)
					{
				    	firClick=System.currentTimeMillis();
					}
					else if(count >=2)
					{
						secClick=System.currentTimeMillis();
						if(secClick-firClick<800)
						{
							// BOneS ends true when every other pane is visible, meaning four-pane
							// layout.
							boolean BOneS=true;
							for(int j=0;j<4;j++)
							{
								if(mImageView[j]==arg0)continue;
								if(mImageView[j].getVisibility()==View.GONE)
								{
									BOneS=false;
									break;
								}
								else continue;
							}
							// While the pane plays, a double tap toggles layout. Other panes flip
							// visibility, and the row without the tapped pane hides, assuming
							// panes 0 and 1 form row 0 and panes 2 and 3 row 1.
							if(GetPlayerState(CurrentSelectPlayer)==1)
							{
								for(int j=0;j<4;j++)
								{
									if(mImageView[j]!=arg0)
									{
										if(mImageView[j].getVisibility()==View.GONE)
										{
											BOneS=false;
											mImageView[j].setVisibility(View.VISIBLE);
											ImageLinearLayout[j].setVisibility(View.VISIBLE);
										}
										else
										{
											mImageView[j].setVisibility(View.GONE);
											ImageLinearLayout[j].setVisibility(View.GONE);
										}
									}
									else
									{
										if(j<2)
										{
											LinearLayout_Group[1].setVisibility(View.GONE);
										}
										else
										{
											LinearLayout_Group[0].setVisibility(View.GONE);
										}
									}
								}
								// Single view now: all frames use fourview_2. Back to four panes:
								// both rows become visible again.
								if(BOneS==true)
								{
									ImageLinearLayout[0].setBackgroundResource(R.drawable.fourview_2);
									ImageLinearLayout[1].setBackgroundResource(R.drawable.fourview_2);
									ImageLinearLayout[2].setBackgroundResource(R.drawable.fourview_2);
									ImageLinearLayout[3].setBackgroundResource(R.drawable.fourview_2);
								}
								else
								{
									LinearLayout_Group[0].setVisibility(View.VISIBLE);
									LinearLayout_Group[1].setVisibility(View.VISIBLE);
								}
							}
							else
							{
								// When not playing, a double tap in single view restores four
								// panes; in four-pane layout it opens the device list instead.
								if(BOneS==false)
								{
									for(int j=0;j<4;j++)
									{
										if(mImageView[j]!=arg0)
										{
											if(mImageView[j].getVisibility()==View.GONE)
											{
												BOneS=false;
												mImageView[j].setVisibility(View.VISIBLE);
												ImageLinearLayout[j].setVisibility(View.VISIBLE);
											}
											else
											{
												mImageView[j].setVisibility(View.GONE);
												ImageLinearLayout[j].setVisibility(View.GONE);
											}
										}
										else
										{
											if(j<2)
											{
												LinearLayout_Group[1].setVisibility(View.GONE);
											}
											else
											{
												LinearLayout_Group[0].setVisibility(View.GONE);
											}
										}
									}
									if(BOneS==true)
									{
										ImageLinearLayout[0].setBackgroundResource(R.drawable.fourview_2);
										ImageLinearLayout[1].setBackgroundResource(R.drawable.fourview_2);
										ImageLinearLayout[2].setBackgroundResource(R.drawable.fourview_2);
										ImageLinearLayout[3].setBackgroundResource(R.drawable.fourview_2);
									}
									else
									{
										LinearLayout_Group[0].setVisibility(View.VISIBLE);
										LinearLayout_Group[1].setVisibility(View.VISIBLE);
									}
								}
								else
								{
									Intent DeviceListview= new Intent(AndroidV2.this, AndroidV2history.class);
									IsinPlayerView=false;
									startActivityForResult(DeviceListview, RESULT_MangerDeviceList);
								}
							}
							// Tap state resets after a handled double tap, so a third quick tap
							// starts a new pair.
							count=0;
							firClick=0;
							secClick=0;
						}
						else
						{
							// Too slow: the second tap becomes the first of a new pair.
							count =1;
							firClick=secClick;
							secClick=0;
						}
					}
					break;
				
				}
			}
		}
		// State is read once here and used for the channel branch and the PTZ branch.
		int ret=GetPlayerState(CurrentSelectPlayer);
		for(int i=10;i<74;i++)
		{
        	// Channel buttons act on every touch action. Because Player_Chanel is set on the first
        	// one, a new channel is started only once per press.
        	if(arg0==mCH[i])
        	{
        		if(Player_Chanel[CurrentSelectPlayer]!=i-10)
        		{
        			Player_Chanel[CurrentSelectPlayer]=i-10;
        			CurrentRecord[CurrentSelectPlayer].CurrentC=String.valueOf(Player_Chanel[CurrentSelectPlayer]);
        			mPlayerCore[CurrentSelectPlayer].Player_Start(Player_Chanel[CurrentSelectPlayer],mImageView[CurrentSelectPlayer],CurrentSelectPlayer);
        		}
        		else
        		{
        			Player_Chanel[CurrentSelectPlayer]=i-10;
        			CurrentRecord[CurrentSelectPlayer].CurrentC=String.valueOf(Player_Chanel[CurrentSelectPlayer]);
        			// Pressing the channel already selected starts it only if the pane is not in
        			// state 1.
        			if(ret!=1)
        				mPlayerCore[CurrentSelectPlayer].Player_Start(Player_Chanel[CurrentSelectPlayer],mImageView[CurrentSelectPlayer],CurrentSelectPlayer);
        		}
				// Pressed look uses the h images and larger text; release restores the selected
				// image. A 240 by 320 screen gets smaller sizes, 22 and 16, instead of 30 and 22.
				if(event.getAction()==MotionEvent.ACTION_DOWN)
				{
					if((i-10)%4==1)
						mCH[i].setBackgroundResource(R.drawable.ch12_1h);
					else if((i-10)%4==3)
						mCH[i].setBackgroundResource(R.drawable.ch14_1h);
					else
						mCH[i].setBackgroundResource(R.drawable.ch11_1h);
					if(screenHeight==320 && screenWidth==240) mCH[i].setTextSize(22);
					else
						mCH[i].setTextSize(30);
					flag = false;
				}
				else if(event.getAction()==MotionEvent.ACTION_UP)
				{
					if((i-10)%4==1)
						mCH[i].setBackgroundResource(R.drawable.ch12_1);
					else if((i-10)%4==3)
						mCH[i].setBackgroundResource(R.drawable.ch14_1);
					else
						mCH[i].setBackgroundResource(R.drawable.ch11_1);
					if(screenHeight==320 && screenWidth==240)mCH[i].setTextSize(16);
					
					else	mCH[i].setTextSize(22);
						
					flag = true;
				}
				// Every other channel button returns to its unselected image, whatever page it is
				// on.
				for(int j=10;j<74;j++)
				{
					if(j!=i)
					{
						if((j-10)%4==1)
							mCH[j].setBackgroundResource(R.drawable.ch12_0);
						else if((j-10)%4==3)
							mCH[j].setBackgroundResource(R.drawable.ch14_0);
						else 
							mCH[j].setBackgroundResource(R.drawable.ch11_0);
					}
				}
				return flag;
        	}
        }
        int i=0;
		
		// PTZ buttons and drag PTZ respond only while the selected pane is in state 1.
		if(ret==1)
		{
			for(i=0;i<10;i++)
			{
	        	if(arg0==mCH[i])
	        	{
	        		if(event.getAction()==MotionEvent.ACTION_DOWN)
	            	{
						// Holding a PTZ button repeats its code every 150 ms through
						// startPtzTimer. Releasing stops the timer and sends one stop.
						startPtzTimer(PTZ_List[i]);
						Log.w("test","ptzcode is "+PTZ_List[i]);
	            	}
					else if(event.getAction()==MotionEvent.ACTION_UP)
					{
						stopPtzTimer();
						// On release, the same code goes out with MD_STOP as the first argument.
						mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP, PTZ_List[i]);
						Log.w("test","STOP");
					}
	        		break;
	        	}   
			}
			
			// Drag PTZ works only on the selected pane, and a touch-down on a pane has already
			// made it selected.
			if(mImageView[CurrentSelectPlayer]==arg0)
			{
				if(event.getAction()==MotionEvent.ACTION_DOWN)
	            {
					int x=(int)event.getX();
					int y=(int)event.getY();
    			    curposx=x;
    			    curposy=y;
    			    curposindex=0;
    			    curposindexy=0;
    			    
    			    Log.i(".......","x is"+x+"y is"+y);
	            }
	            else if(event.getAction()==MotionEvent.ACTION_MOVE)
	            {
	            	int x=(int)event.getX();
			    	int y=(int)event.getY();
			    	int tmpcurposindex=0;
			    	// Each 10 px of drag from the touch-down point is one step, and each move
			    	// event sends at most one command per axis. For example, dragging from x=100
			    	// to x=135 gives index 3 and sends a single MD_LEFT, however many steps were
			    	// crossed. A growing x sends MD_LEFT and a shrinking x MD_RIGHT; a growing y
			    	// sends MD_UP and a shrinking y MD_DOWN.
			    	tmpcurposindex=(x-curposx)/10;
			    	if(tmpcurposindex>curposindex)
			    	{
			    		curposindex=tmpcurposindex;
			    		mPlayerCore[CurrentSelectPlayer].SetPtz(MD_LEFT,MD_LEFT);
			    		Log.i(".......","x1 is"+x+"y1 is"+y);
			    	}
			    	else if(tmpcurposindex<curposindex)
			    	{
			    		curposindex=tmpcurposindex;
			    		mPlayerCore[CurrentSelectPlayer].SetPtz(MD_RIGHT,MD_RIGHT);
			    		Log.i(".......","x1 is"+x+"y1 is"+y);
			    	}
			    	tmpcurposindex=(y-curposy)/10;
			    	if(tmpcurposindex>curposindexy)
			    	{
			    		curposindexy=tmpcurposindex;
			    		mPlayerCore[CurrentSelectPlayer].SetPtz(MD_UP,MD_UP);
			    		Log.i(".......","x1 is"+x+"y1 is"+y);
			    	}
			    	else if(tmpcurposindex<curposindexy)
			    	{
			    		curposindexy=tmpcurposindex;
			    		mPlayerCore[CurrentSelectPlayer].SetPtz(MD_DOWN,MD_DOWN);
			    		Log.i(".......","x1 is"+x+"y1 is"+y);
			    	}
			    	
	            }
	            else if(event.getAction()==MotionEvent.ACTION_UP)
	            {
	    		 	int x=(int)event.getX();
	    		 	int y=(int)event.getY();
	    		 	Log.i(".......","x2 is"+x+"y2 is"+y);
	    		 	// Blocks the UI thread for 100 ms and then stops all four directions, since a
	    		 	// drag may have moved on both axes.
	    		 	try {
	    		 			  Thread.sleep(100);
	    		 		    }
	    			catch (InterruptedException e) 
	    			{
	    				e.printStackTrace();
	    			}
	    			mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP,MD_LEFT);
	    			mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP,MD_RIGHT);
	    			mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP,MD_UP);
	    			mPlayerCore[CurrentSelectPlayer].SetPtz(MD_STOP,MD_DOWN);
	            }
			}
		}	
		// Returning false lets the view keep its own handling of the touch.
		return false;
	}
	/**
	 * A pane without a core reports state 0.
	 */
	public int GetPlayerState(int i)
	{
		return mPlayerCore[i]!=null ? mPlayerCore[i].GetPlayerState():0;
	}
	
	/**
	 * Poll loop: every 500 ms it posts each pane's state to stateHandler, and failure states also to
	 * reconnectHandler for reconnecting. It sends nothing while IsinPlayerView is false. It ends when
	 * ThreadisTrue is cleared or on any exception, after which no state updates arrive.
	 */
	public void GetPlayerStateThread()
	{
		try
		{
			Log.i("GetPlayerStateThread first", "player statu is:");
		    while(ThreadisTrue)
		    {
		    	if(IsinPlayerView==true)
		    	{
			    	for(int i1=0;i1<4;i1++)
			    	{
			    		int ret=GetPlayerState(i1);
			    		Message message = new Message();
			    		message.what=ret;
			    		message.arg1=i1;
			    		stateHandler.sendMessage(message);
			    		// A second Message is built because a Message already queued on
			    		// stateHandler cannot be sent again.
			    		if(ret==-9 || ret==3  || ret==-10 || ret==-11)
			    		{
			    			Message message1 = new Message();
			    			message1.what=ret;
				    		message1.arg1=i1;
			    			reconnectHandler.sendMessage(message1);
			    		}
			    	}
		    	}
		    	Thread.sleep(500);
		    }
		}
		 catch (Exception e)
		 {
		    e.printStackTrace();
		 }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
    {
    	// Landscape hides the status, title, control and player bars so the panes get the screen;
    	// portrait shows them again.
    	if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    	{
    		StatuLinear.setVisibility(View.GONE);
    		if(TitleLinear!=null)TitleLinear.setVisibility(View.GONE);
    		mCLinear.setVisibility(View.GONE);
    		mPlayLinear.setVisibility(View.GONE);

        }
        else
        {
            StatuLinear.setVisibility(View.VISIBLE);
            if(TitleLinear!=null)TitleLinear.setVisibility(View.VISIBLE);
            mCLinear.setVisibility(View.VISIBLE);
            mPlayLinear.setVisibility(View.VISIBLE);
        }
        super.onConfigurationChanged(newConfig);        
    }
    // ***********************************************
    // screen key callbacks/events
    // ***********************************************
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean bUsed = false;
    	// Back key shows the exit dialog and is consumed, so it never closes the activity
    	// directly.
    	if(keyCode== KeyEvent.KEYCODE_BACK) 
    	{
    		ExitDialog();
    		bUsed = true;
    	}
    	else
    		bUsed = super.onKeyDown(keyCode, event);		
    	return bUsed;
    }
 
	
   @Override
   protected void onDestroy() 
    {
        // Ends the polling loop, then releases all four cores.
        ThreadisTrue=false;
        for(int i=0;i<4;i++)
        {
        	mPlayerCore[i].Player_Realse();
        }
        super.onDestroy();
    }
    // ***********************************************
    // dialogs callbacks/events
    // ***********************************************
    private void openOptionsDialog(String MessageTip)
    {	
		// Dialog has one button that only closes it.
		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.Message))
			.setMessage(MessageTip)
			.setPositiveButton(getResources().getString(R.string.Okao),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialoginterface, int i) 
					{
					}
				}
			)
	
			.show();
		
	}
    protected void ExitDialog()  
    {  
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setMessage(getResources().getString(R.string.ExitMessage)); 
		builder.setTitle(getResources().getString(R.string.Message));
		builder.setPositiveButton(getResources().getString(R.string.Okao), new DialogInterface.OnClickListener()  
		{  
		    @Override  
		    public void onClick(DialogInterface dialog, int which)  
		    { 
		    	dialog.dismiss(); 
		    	// Stops polling, saves favorites, then kills the process. Killing the process ends
		    	// it immediately, so the save has to come before it.
		    	ThreadisTrue=false;   
		    	saveFavoriteRecord(); 
		    	android.os.Process.killProcess(android.os.Process.myPid());
		    }  
		});  
		builder.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener()  
		{  
		    @Override  
		    public void onClick(DialogInterface dialog, int which)  
		    {     
		        dialog.dismiss();  
		    }  
		});  
		builder.create().show();  
    }  
    /**
     * Writes the whole favorites list to FavoriteXmlname, creating the file if needed. Any failure
     * is only printed.
     */
    private void saveFavoriteRecord()
	{
		try
		{    			
			FileOutputStream mFile;   			
	        File mfile    = new File(StreamData.FavoriteXmlname);
	        
	        if(mfile.exists()==false)
	        {
	        	mfile.createNewFile();
	        }
	        
	        // FileOutputStream truncates the file, so the written list replaces the old contents.
	        mFile        = new FileOutputStream(mfile);                
	        OutputStreamWriter writer=new OutputStreamWriter(mFile);
	        WriteXML.Writeback(StreamData.myFavoriteRecList , writer);
	        writer.close();    
		}
		catch(Exception e)
		{
			e.printStackTrace();			
		}
	}
}
