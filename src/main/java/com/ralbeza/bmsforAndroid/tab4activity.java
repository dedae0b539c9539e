/*
 * Runs a Fragment screen that reaches a battery management unit over a Bluetooth LE UART service,
 * polls it, and shows voltage, status, health, capacity and charge level. onCreateView binds
 * UartService, opens either the enable-Bluetooth request or the device picker, registers a
 * receiver for the service's broadcasts, and starts a one-second refresh loop. Once the link
 * reports connected, an 800 ms timer drives btsend, which reconnects, backs off after too many
 * unanswered requests, or writes one of two fixed request frames chosen by number. Received text
 * goes through RxMsgHandle into Ver16 or Capacity, which store hex fields in DataInfo and PrmInfo.
 * MainView_show reads those shared fields every second to update the views.
 */
package com.ralbeza.bmsforAndroid;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meritsun.bmsforAndroid.bluetooth.DeviceListActivity;
import com.meritsun.bmsforAndroid.bluetooth.UartService;
import com.melrelix.modulekit.MTModule;

import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.util.Timer;
import java.util.TimerTask;

public class tab4activity extends Fragment {

	private Context mContext;
	public  TextView mTextView_SOC;
public static   TextView AllVolt;
private  TextView AllState;
/**
 * Despite its name, the only text this fragment writes to this view is the design capacity in AH,
 * set by Capacity.
 */
public   static TextView Chgcurrent;
private 	TextView HealthyState;

private TextView Text_tap4_volt;
private TextView Text_tap_capa;
private TextView Text_tap4_state;
private TextView Text_tap4_healthy;
private TextView text_batterysize;
private TextView Text_zhiling;

public DataInfo mDataInfo;
public PrmInfo mPrmInfo;
public CtrlInfo mCtrlInfo;
public Tab0Activity mTab0Activity;
private View mBaseView;
public Tab2Activity mTabActivity;
public Tab1Activity mTab1Activity;

public MTModule mtModules;
private CompletedView mTasksView;
public ImageView mCircle;		
public static TextView DisChgcurrent;		//总放电电流
/**
 * Address of the connected device, set on GATT_CONNECTED; while it is null btsend does nothing, so
 * polling waits for the first connection.
 */
private static String BTADDR;
class ProgressRunable implements Runnable {

    @Override
    public void run() {
    }
}

    public String Jsons;
	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int UART_PROFILE_READY = 10;

	public static final String TAG = "nRFUART";

	private static final int UART_PROFILE_CONNECTED = 20;
	private static final int UART_PROFILE_DISCONNECTED = 21;
	private static final int STATE_OFF = 10;
	BroadcastReceiver receiver;
	int src_degrees;  // 旋转的起始角度
	int speed_degrees;  // 旋转到的角度
	private String product_name = null;
	public static DatagramSocket socket;
	public static final int DEFAULT_PORT = 33890;
	/**
	 * Tick counter for mHandler: TimerStart resets it to 0 so the first polling tick after a
	 * connection is skipped, and after that it stays at 2.
	 */
	int connectdly = 0;
	boolean NetStartFlg = false;
	/**
	 * Address chosen in the device list; btsend reconnects to it while the link is down, and
	 * clearing it in MainView_show stops those reconnects.
	 */
	private String SN_ADDR = null;
	private String text_UDP_send;
	private UartService mService = null;
	private BluetoothDevice mDevice = null;
	private BluetoothAdapter mBtAdapter = null;


	private String test_battery_live_data ;

	private String address;
	private String message;
	private String IPAddress;
	double SOCNum ; 
	private double SOCS ;
	public static String SN;
	public static String VBatNums;
	public static String ChoseData = "0";
	public static String ChosePro = "0";
	public static String BatNums;

	public static final int  WORKSTATE_CING  = (0x0001);//充电中
	public static final int  WORKSTATE_DING  = (0x0002);//放电中
	public static final int  WORKSTATE_VOV   = (0x0004);//电池过压
	public static final int  WORKSTATE_VUV   = (0x0008);//电池欠压
	public static final int  WORKSTATE_OCS   = (0x0010);//过流放电
	public static final int  WORKSTATE_SHORT = (0x0020);//短路
	public static final int  WORKSTATE_ODS1  = (0x0040);//过流放电1
	public static final int  WORKSTATE_ODS2  = (0x0080);//过流放电2
	public static final int  WORKSTATE_TCH   = (0x0100);//充电高温
	public static final int  WORKSTATE_TCL   = (0x0200);//充电低温
	public static final int  WORKSTATE_TDH   = (0x0400);//放电高温
	public static final int  WORKSTATE_TDL   = (0x0800);//放电低温
	public static final int  WORKSTATE_CFET  = (0x2000);//充电开启
	public static final int  WORKSTATE_DFET  = (0x1000);//放电开启
	public static final int  WORKSTATE_SDFEF = (0x4000);//短路放电锁死
	public static final int  WORKSTATE_SCFEF = (0x8000);//短路充电锁死
	public int AddrCurrent;

	public final static int MESSAGE_STATE_CHANGE = 1;
	public final static int MESSAGE_READ = 2;
	public final static int MESSAGE_WRITE = 3;
	public final static int MESSAGE_DEVICE_NAME = 4;
	public final static int MESSAGE_TOAST = 5;
	public final static int MESSAGE_CMD_SEND = 6;
	public final static int MESSAGE_CMD_RECEIVE = 7;
	private static final int MAX_DATA_PACKET_LENGTH = 40;
	private static final String EXTRA_MESSAGE = null;
	private static final String info = "devuser";
	
    /**
     * Receive buffer: btsend clears it before each request and RxMsgHandle appends to it, so a
     * reply must arrive before the next 800 ms tick to be parsed whole.
     */
    String RxStr;
    int cmd,ver485,len,offset;
    int chksum = 0;
    String ChkSum0;
    int targetAddr = 0;
    int getPrmFlag = 0;	
    /**
     * Set to 1 once the polling timer exists, so later GATT_CONNECTED broadcasts do not start a
     * second timer.
     */
    int TimerTaskFLG = 0;

	/**
	 * Selects which frame btsend writes and which reply RxMsgHandle waits for: 1 expects the
	 * 30-character capacity reply, 0 expects the long live-data reply; each parser switches it to
	 * the other value.
	 */
	public  int number = 1;
	private int Moscd = 0;
	private byte[] buffer=new byte[40];
	private TextView textView99;
	private ImageView iv_speed_pointer;
	
	private int mTotalProgress=90;
	private int mCurrentProgress=0;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for the toasts in onActivityResult and showMessage.
		mContext = getActivity();

		mBaseView = inflater.inflate(R.layout.activity_view, container, false);

		 mPrmInfo = new PrmInfo();
		 mDataInfo = new DataInfo();
		 mCtrlInfo = new CtrlInfo();
		 mTab0Activity = new Tab0Activity();
		/*************************************************************************/
		blueinit();
		service_init();
		blueconnect();
		// The views are looked up before onCreateView returns, so they exist when onActivityResult
		// or the first refresh uses them.
		checkView();
		/*************************************************************************/
		BroadcastInit();
		RefreshTimerStart();
		return mBaseView;
	}

	private void checkView() {
		AllVolt = mBaseView.findViewById(R.id.TextView_Voltage_view);
		AllState = mBaseView.findViewById(R.id.TextView_State_view);
		Chgcurrent = mBaseView.findViewById(R.id.TextView_Current_view);
		
		HealthyState = mBaseView.findViewById(R.id.TextView_Healthy_view);
		
		Text_tap4_volt = mBaseView.findViewById(R.id.Text_tap4_volt);
		
		Text_tap_capa = mBaseView.findViewById(R.id.Text_tap_capa);
		
		Text_tap4_state = mBaseView.findViewById(R.id.Text_tap4_state);
		
		Text_tap4_healthy = mBaseView.findViewById(R.id.Text_tap4_healthy);
		
        text_batterysize = mBaseView.findViewById(R.id.text_batterysize);
		
		mTasksView =mBaseView.findViewById(R.id.tasks_view);
	}


	

    static String REC_STR;
	    /**
	     * Reassembles a frame: a chunk starting with ':' starts a new REC_STR and any other chunk
	     * is appended; an empty chunk makes substring(0, 1) throw StringIndexOutOfBoundsException.
	     */
	    public  void rec_data(String data)
	    {
	    	if(data.substring(0, 1).equals(":"))
	    	{
	    		REC_STR = data;
	    	}
	    	else
	    	{
	    		REC_STR = REC_STR+data;
	    	}
	    }

    public  void writeFileSdcard(String fileName, String message)
	{
	}
	
    /**
     * The characters from index 1 up to, but not including, the last three are summed modulo 256
     * and inverted with XOR 0xff, then compared with the two hex digits just before the final
     * character; returns 0 on a match, 1 otherwise. Example: ":129C~" sums '1'(49) + '2'(50) = 99
     * = 0x63, and 0x63 ^ 0xff = 0x9C, so it returns 0.
     */
    public int str_chksum(String data)  
    { 
    	char[] bytetmp = data.toCharArray();
    	int chksum = 0,chksum0;
    	int i,len;
    	len = data.length();
    	
    	for(i=1;i<len-3;i++)
    	{
    		chksum = chksum+bytetmp[i];
    		// Masking after each addition keeps the running sum in 0..255.
    		chksum = chksum&0xff;
    	}
    	chksum = chksum^0xff;
    	chksum = chksum&0xff;
    	// Throws NumberFormatException if these two characters are not hex digits.
    	chksum0 = Integer.parseInt(data.substring(len-3, len-1),16);
    	if(chksum == chksum0)	return 0; 
    	else return 1;
    }
	/**
	 * Either asks the system to turn Bluetooth on or, if it is already on, opens
	 * DeviceListActivity; both answers return through onActivityResult. A successful enable only
	 * shows a toast and does not open the picker.
	 */
	void blueconnect()
	{
		if (!mBtAdapter.isEnabled()) 
		{
				Intent enableIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		else
		{
			Intent newIntent = new Intent(getActivity(),
					DeviceListActivity.class);
			startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
		}
	}
	 
	/**
	 * Registers on the host activity for the five UART service actions; onDestroy unregisters it.
	 */
	private void BroadcastInit()
	{
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");

        receiver = new MyBroadcastReciver(); 
        getActivity().registerReceiver(receiver, intentFilter);
	}	    
	 
	private void service_init() {
		Intent bindIntent = new Intent(getActivity(), UartService.class);
		getActivity().bindService(bindIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Turns the service's broadcasts into state changes: connect starts polling, disconnect closes
	 * the service, service discovery enables notifications, and data chunks go to RxMsgHandle.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						
						Toast.makeText(getActivity(), "Bluetooth 4.0 connected successful", Toast.LENGTH_SHORT)
								.show();
						mState = UART_PROFILE_CONNECTED;
					}
				});
				// BTADDR comes from mDevice, which was set when a device was picked or when btsend
				// reconnected; once it is non-null, btsend starts acting on timer ticks.
				TimerStart();
				BTADDR=mDevice.getAddress();
			}
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "UART_DISCONNECT_MSG");
						mState = UART_PROFILE_DISCONNECTED;
						// After close, mState is disconnected, so later btsend ticks take the
						// reconnect path through SN_ADDR.
						mService.close();
						
						Toast.makeText(getActivity(), "Bluetooth disconnected", Toast.LENGTH_SHORT)
						.show();

					}
				});
			}

			// For know service / Characteristics discovry
			if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
				// Turns on TX notifications once services are known; replies then come back as
				// DATA_AVAILABLE below.
				mService.enableTXNotification();
				
			}
			// Read the data coming correctly
			if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) {

				// Each chunk is decoded as UTF-8 and handled on the UI thread because RxMsgHandle
				// updates views; any exception, including a parse error inside RxMsgHandle, is
				// dropped.
				final byte[] txValue = intent
						.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							String text = new String(txValue, "UTF-8");
							RxMsgHandle(text);
						} catch (Exception e) {
						}
					}
				});
			}
			// Broadcast capturing device does not support UART service and
			// disconnect.
			if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {
				showMessage("Device doesn't support UART. Disconnecting");
				mService.disconnect();

			}
		}
	}
	
	
    /**
     * Receives the UartService instance when binding completes; until then mService is null, so
     * later calls such as mService.connect depend on binding having finished first.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) 
        {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
        		mService = null;
        }
    };
	/**
	 * Unregisters the receiver, ignoring any exception, then unbinds and stops the service;
	 * System.exit(0) at the end ends the whole app process, not just this fragment.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception ignore) {
		}
		getActivity().unbindService(mServiceConnection);
		mService.stopSelf();
		mService = null;
		super.onDestroy();
		System.exit(0);
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_DEVICE:
            	if (resultCode == Activity.RESULT_OK && data != null) {
                String deviceName=data.getStringExtra(BluetoothDevice.EXTRA_NAME);
                // The address arrives as a string under the EXTRA_DEVICE key and is used both to
                // build mDevice and to connect.
                String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
            	mService.connect(deviceAddress);  					
            	// Kept so btsend can reconnect to the same address after the link drops.
            	SN_ADDR = deviceAddress;
                text_batterysize.setText(deviceName);
                DataInfo.BatterySizeNum = deviceName;
            	}
                break;

            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(mContext, "Bluetooth has turned on", Toast.LENGTH_SHORT).show();

                } else {
                    // User did not enable Bluetooth or an error occurred
                    Toast.makeText(mContext, "Problem in BT Turning ON ", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                Log.e(TAG, "wrong request code");
                break;
        }
        }	
	
	void blueinit()
	{
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter == null) {
			Toast.makeText(getActivity(), "Bluetooth is not available", Toast.LENGTH_LONG).show();
			finish();
		}
	}	


	private void finish() {
	}
	
 	/**
 	 * The task posts MESSAGE_CMD_SEND to mHandler every 800 ms, starting after 800 ms, so btsend
 	 * runs on the handler's thread rather than the Timer thread. TimerTaskFLG stops a second timer
 	 * from starting when the link reconnects, and connectdly is reset so the first tick is
 	 * ignored.
 	 */
 	public void TimerStart()
 	{
 		final Timer schedule_timer;
 		final TimerTask    schedule_timer_task;
 		if(TimerTaskFLG != 1)
 		{
			connectdly = 0;
			schedule_timer = new Timer();
			schedule_timer_task = new TimerTask(){
				@Override
				public void run(){
					Message message = new Message();
					message.what = MESSAGE_CMD_SEND;
					mHandler.sendMessage(message);
				}
			};                   
			schedule_timer.schedule(schedule_timer_task, 800, 800);
			TimerTaskFLG = 1;
 		}
 	}
 	
	/**
	 * 1 while btsend is backing off; set after too many unanswered requests or by a manual
	 * disconnect in MainView_show.
	 */
	private int ErrorFlg = 0;
	int CommErrorCnt ;
	private int ConnectCnt = 0;
 	private final Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
    		// Post-increment: with connectdly at 0 the first tick only raises it to 1; from the
    		// second tick on the branch runs, and setting it to 2 keeps it from growing.
    		if(connectdly++ >= 1)
    		{
    			connectdly = 2;
    			switch (msg.what)
    			{
                case MESSAGE_CMD_SEND:   //定时时间到，开始发送数据
                	if(ver485 != 0x23)
                	{
		                // With SN null, each tick that passes the check makes one btsend call.
		                if(SN==null)
		                {
		                	btsend(getSendCmd(0, 9,""));
		                }
		                else
		                {		
		                	if(PrmInfo.CellNum == "0")
		                	{
		                		btsend(getSendCmd(0, 1,""));
		                	}		                	
		                }
                	}	
					break;
    			}
    		}
        }
 	};
 	
    /**
     * Link state read by btsend: set by the receiver's connect and disconnect handlers, and set to
     * disconnected again by a manual disconnect.
     */
    private int mState = UART_PROFILE_DISCONNECTED;

    /**
     * Calls handleMessage directly instead of sending a message, so the send step runs at once on
     * the caller's thread and still goes through the connectdly check.
     */
    public void MosCState()
    {
    	Moscd = 1;
    	Message message = new Message();
        message.what = MESSAGE_CMD_SEND;
        mHandler.handleMessage(message);
    }
    
	// Used to display trace information
	private void showMessage(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();

	}

    /**
     * Runs once per tick and takes one of three paths: back off after errors, reconnect while
     * disconnected, or write a request. CommErrorCnt rises by one for each request written, and
     * RxMsgHandle resets it to 0 on any reply, so it counts consecutive unanswered requests.
     */
    public void btsend(String data) 
    {
    	RxStr = "";
        if(BTADDR != null)
		{
        	// After more than 50 unanswered requests (about 41 s at 800 ms), the link is dropped
        	// and ErrorFlg starts the back-off.
        	if(CommErrorCnt > 50)
        	{
            	ErrorFlg = 1;
            	Log.i("btsent","mService.disconnect();");
            	mService.disconnect();
        	}
	    	// During back-off each tick counts CommErrorCnt down; starting from 51, ErrorFlg
	    	// clears on the 51st tick, counting the one that disconnected.
	    	if(ErrorFlg == 1)
	    	{
	    		CommErrorCnt--;
	    		if(CommErrorCnt <= 0)
	    		{
	    			ErrorFlg = 0;
	    		}
            	Log.i("btsent","//111111111111////");
	    	} else  if(mState == UART_PROFILE_DISCONNECTED) {
	    		if (ConnectCnt == 0) {
	    			Log.i("btsent","//2222222222222222/////aaaa");
	    			if (null == SN_ADDR) {
	    				Log.i("btsent","//33333333333/////");
	    				return;
	    			}
	    			mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SN_ADDR);
	    			mService.connect(SN_ADDR);
	    		}
	    		ConnectCnt++;
	    		ConnectCnt %= 3;
	      } else {
	    	  // Counted before the write, so a request that never gets a reply stays counted.
	    	  CommErrorCnt++;
	        	String endpage = null;
			// number 0 picks the frame whose reply Ver16 parses; any other value picks the frame
			// whose 30-character reply Capacity parses.
			if(number ==0){
				Log.e("CommErrorCnt","CommErrorCnt");
				endpage = "3A3030303235303030304530337E";
			}else{
				endpage = "3A3030313033313030304530357E";
			}
				// Both frames are stored as hex digit pairs and turned into characters here before
				// sending.
				endpage = convertHexToString(endpage);
				Log.e("Send message999", endpage);
			try {
				byte buf[] =  endpage.getBytes("UTF-8");
				mService.writeRXCharacteristic(endpage);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
           }
	 }
  }

	/**
	 * Turns each pair of hex digits into the character with that code, e.g. "30" gives code 48.
	 * With an odd length the last digit is skipped because the loop stops before length-1; a
	 * non-hex pair throws NumberFormatException.
	 */
	public String convertHexToString(String hex) {

		StringBuilder sb = new StringBuilder();

		  //49204c6f7665204a617661 split into two characters 49, 20, 4c...
		  for( int i=0; i<hex.length()-1; i+=2 ){

		   //grab the hex in pairs
		   String output = hex.substring(i, (i + 2));
		   //convert hex to decimal
		   int decimal = Integer.parseInt(output, 16);
		   //convert the decimal to character
		   sb.append((char)decimal);

		  }
		  return sb.toString();
		 }

    public String getSendCmd(int addr, int cmd, String strin)
    {
        return "";
    }
    /**
     * Appends each notification chunk to RxStr and chooses what to parse from the buffer's length,
     * its first character and number. Any reply resets CommErrorCnt, which keeps btsend out of
     * back-off.
     */
    public void RxMsgHandle(String data)
    {
    			CommErrorCnt = 0;
    			RxStr += data;
    			String NewStr = RxStr;
    			// A buffer starting with '~' and ending with ':' goes to rec_data and is cleared;
    			// a buffer over 200 characters is logged and discarded, so a broken stream cannot
    			// grow without limit.
    			if(NewStr.substring(NewStr.length() - 1,NewStr.length()).equals(":") && NewStr.substring(0,1).equals("~"))
    			{
    	    		rec_data(NewStr);
    				RxStr = "";
    			}
    			else if(RxStr.length() > 200)
    			{
    				Log.w("BTRX ERROR:",RxStr);
    				RxStr = "";
    			}
    			int len = RxStr.length();
    			// With number 0, live data is parsed only once more than 125 characters starting
    			// with ':' have arrived; Ver16 reads up to index 124, so a shorter buffer would
    			// throw. Until then, chunks keep accumulating.
    			if(number == 0){
    			if(len > 125)
    			{
    				if(RxStr.substring(0, 1).equals(":")) {
						Log.i("num======",RxStr);
						Ver16(RxStr);
						number = 1;
					}
    			}
    			
    		}else{
				// With any other number, only a buffer of exactly 30 characters counts as the
				// capacity reply; one that grows past 30 without matching waits until the next
				// btsend clears it.
				if(len == 30 ){
					Log.i("Capacity======",RxStr);
					Capacity(RxStr);
				}

			}
    }
	/**
	 * Reads the four hex digits at index 23 to 26 as the design capacity, shows half of it in AH,
	 * and sets number to 0 so the next request asks for live data. Example: "00C8" = 200, and 200
	 * * 5 / 10 gives "100.00AH".
	 */
	private void Capacity(String RxStr) {
		offset=23;
		PrmInfo.EnergyDesign = RxStr.substring(offset, offset+4);
		double energyDesign=Integer.parseInt(PrmInfo.EnergyDesign,16);
		Chgcurrent.setText(String.format("%02.2f", energyDesign*5.0/10.0)+ "AH");
		number =0;

	}
	/**
	 * Cuts a live-data frame at fixed positions into hex strings: 14 characters at index 11, 16
	 * cells of 4, charge and discharge current of 4 each, 4 temperatures of 2, then work state,
	 * warning, balance mode, discharge count, charge count and pEng, ending at index 125. The
	 * values stay as hex strings until MainView_show converts them.
	 */
	private void Ver16(String RxStr) {
		offset=11;
		mDataInfo.Rtc_Year = RxStr.substring(offset, offset+14);
		offset += 14;
		// Cell values take indices 25 to 88, so the charge current starts at 89.
		for (int i=0;i<16;i++){
			DataInfo.Vcell[i] = RxStr.substring(offset, offset+4);
			offset += 4;
		}
		DataInfo.CurrC = RxStr.substring(offset, offset+4);
		offset += 4;
		DataInfo.CurrD = RxStr.substring(offset, offset+4);
		offset += 4;
		for (int i=0;i<4;i++){
			DataInfo.Temperature[i] = RxStr.substring(offset, offset+2);
			offset += 2;
		}

		PrmInfo.workState = RxStr.substring(offset, offset+4);
		offset += 4;
		PrmInfo.WarnState = RxStr.substring(offset, offset+2);
		offset += 2;
		PrmInfo.BlanceMode = RxStr.substring(offset, offset+4);
		offset += 4;

		DataInfo.DchgNum = RxStr.substring(offset, offset+4);
		offset += 4;
		DataInfo.ChgNum  = RxStr.substring(offset, offset+4);
		offset += 4;
		DataInfo.pEng	= RxStr.substring(offset, offset+2);
		offset += 2;

		int len = RxStr.length();
		String chksum = RxStr.substring(len-2,len);
		
	}
	
	/**
	 * cnt is never changed, so every message has what 0 and lands in the handler branch that calls
	 * RefreshTimerStart again. Each one-shot 1000 ms timer therefore produces a one-second refresh
	 * loop.
	 */
	public void RefreshTimerStart()//SOC定时计算
 	{
 		final Timer schedule_timer;
 		final TimerTask    schedule_timer_task;
 		
 		schedule_timer = new Timer();
 		
 		schedule_timer_task = new TimerTask(){
 			int cnt = 0;
 			@Override
 			public void run(){
 				Message message = new Message();
 				message.what = cnt;
 				mRefreshHandler.sendMessage(message);
 		        // Asks the VM for garbage collection once per cycle; the VM treats this only as a
 		        // hint.
 		        System.gc();//回收内存
 			}
 		};
 		schedule_timer.schedule(schedule_timer_task, 1000);
 	}
 	
 	
    /**
     * Created without a Looper argument, so it runs on the looper of the thread that constructed
     * the fragment; MainView_show updates views, so that has to be the UI thread.
     */
    public final Handler mRefreshHandler = new Handler(){
        public void handleMessage(Message msg) {
			// A positive what only refreshes; 0 or less also schedules the next one-second timer.
			if(msg.what >0)
			{
				MainView_show();
			}
			else
			{
				RefreshTimerStart();
				MainView_show();
			}



		}
    };
 	
 	   public void MainView_show()//SOC定时计算
 	   {
 		int i;
 		String temphex;
 		String addrA ;
 		addrA = PrmInfo.Addr;
 		// "touch" in PrmInfo.Addr requests the device picker; replacing it with "over" makes each
 		// request open the picker only once.
 		if(addrA.equals("touch"))
 		{
        	blueconnect();
        	addrA = "over";
        	PrmInfo.Addr = addrA;
 		}
 		addrA = DataInfo.Disconnect;
 		// A "disconnect" request drops the link and clears SN_ADDR, so btsend's reconnect path
 		// returns early. ErrorFlg sends the next btsend through back-off first. Fresh info objects
 		// are created and the flag is cleared so this runs only once per request.
 		if(addrA.equals("disconnect"))
 		{
				 mState = UART_PROFILE_DISCONNECTED;
				mService.close();
				mService.disconnect();
                ErrorFlg = 1; 
	        	SN_ADDR = null;
	        	addrA = "";
	        	mDataInfo = new DataInfo();
	        	mPrmInfo = new PrmInfo();
	        	DataInfo.Disconnect = addrA;
	        	Toast.makeText(getActivity(), "Bluetooth disconnected", Toast.LENGTH_SHORT)
						.show();
 		}
 		double cellVoltSum = 0.00;
 		// Sums the 16 cell values parsed as hex and divides by 1000; e.g. 16 cells of "0CE4"
 		// (3300) sum to 52800, shown as "52.80V". A cell string that is not valid hex makes
 		// parseInt throw NumberFormatException.
 		for(i=0;i<16;i++)
		{
 		temphex = DataInfo.Vcell[i];
			cellVoltSum +=  Integer.parseInt(temphex,16);
 		}//获取总电压
 		if(cellVoltSum <= 0)
 		{
				AllVolt.setText("0.00V");
 		}
 		else
 		{

			AllVolt.setText(String.format("%02.2f", cellVoltSum/1000)+ "V");
 		}

 		// Currents are divided by 100, e.g. "01F4" = 500 gives 5.00.
 		double CurrCharge = Integer.parseInt(DataInfo.CurrC,16)/100.0;
		double CurrDischarge = Integer.parseInt(DataInfo.CurrD,16)/100.0;

		// workState is converted to a binary string and left-padded to 16 digits. workStateBits[k]
		// then holds bit k, counting from the least significant bit.
		String workState = Integer.toBinaryString(Integer.valueOf(toD(PrmInfo.workState, 16)));
		if(workState.equals("0")) workState = "0000000000000000";
		// pad to 16 bits so every state bit below can be read
		while(workState.length() < 16) workState = "0" + workState;
		// Example: "0003" becomes "3" through toD, then "11" through toBinaryString, then
		// "0000000000000011" after padding, so workStateBits[0] and workStateBits[1] are "1".
		String workStateBits[] = new String[workState.length()];
		int index = workState.length();
		workStateBits[0] = workState.substring(--index,index+1);
		workStateBits[1] = workState.substring(--index,index+1);
		workStateBits[2] = workState.substring(--index,index+1);
		workStateBits[3] = workState.substring(--index,index+1);
		workStateBits[4] = workState.substring(--index,index+1);
		workStateBits[5] = workState.substring(--index,index+1);
		workStateBits[6] = workState.substring(--index,index+1);
		workStateBits[7] = workState.substring(--index,index+1);
		workStateBits[8] = workState.substring(--index,index+1);
		workStateBits[9] = workState.substring(--index,index+1);
		workStateBits[10] = workState.substring(--index,index+1);
		workStateBits[11] = workState.substring(--index,index+1);
		workStateBits[12] = workState.substring(--index,index+1);
		workStateBits[13] = workState.substring(--index,index+1);
		workStateBits[14] = workState.substring(--index,index+1);
		workStateBits[15] = workState.substring(--index,index+1);

		// D_Time is the discharge count: health is shown as Perfect under 1500, Good under 5000,
		// and Bad otherwise.
		int D_Time = Integer.parseInt(DataInfo.DchgNum,16);
		String LanguageChose = PrmInfo.LanguageChose;
		// Status order: bit 0 (WORKSTATE_CING) means charging and bit 1 (WORKSTATE_DING) means
		// discharging; with neither set, a current of at least 0.5 decides, with charge current
		// checked first; otherwise the state is standby. A LanguageChose other than English or
		// German leaves all these labels unchanged.
		if(LanguageChose.equals("English"))
		{

			if(workStateBits[0].equals("1"))
			{
				AllState.setText("Charging");
			}else if (workStateBits[1].equals("1"))
			{
				AllState.setText("Discharging");
			}else if(CurrCharge>=0.5)
			{
				AllState.setText("Charging");
			}else if(CurrDischarge>=0.5)
			{
				AllState.setText("Discharging");
			}else
			{
				AllState.setText("Standby");
			}
			Text_tap4_volt.setText("Voltage");
			Text_tap_capa.setText("Capacity");
			Text_tap4_state.setText("Status: ");
			Text_tap4_healthy.setText("Health: ");
			if(D_Time<1500)
			{
				HealthyState.setText("Perfect");
			}
			else if(D_Time <5000)
			{
				HealthyState.setText("Good");
			}
			else
			{
				HealthyState.setText("Bad");
			}

		}else if(LanguageChose.equals("German"))
		{

			if(workStateBits[0].equals("1"))
			{
				AllState.setText("Lading");
			}else if (workStateBits[1].equals("1"))
			{
				AllState.setText("Utlading");
			}else if(CurrCharge>=0.5)
			{
				AllState.setText("Lading");
			}else if(CurrDischarge>=0.5)
			{
				AllState.setText("Utlading");
			}else
			{
				AllState.setText("Standby");
			}
			Text_tap4_volt.setText("Spenning");
			Text_tap_capa.setText("Kapasitet");
			Text_tap4_state.setText("Status: ");
			Text_tap4_healthy.setText("Helse: ");
			if(D_Time<1500)
			{
				HealthyState.setText("Perfekt");
			}
			else if(D_Time <5000)
			{
				HealthyState.setText("God");
			}
			else
			{
				HealthyState.setText("dårlig");
			}
		}

		/***************SOC定时计算*****************************/
		int num=Integer.parseInt(DataInfo.pEng,16);
		if(num==0)
		{
			mTasksView.setProgress(1);
		}
		else
		{
			mTasksView.setProgress(num);
		}
 		
 	   } 
 	   /**
 	    * Evaluates the digits positionally in the given radix. Example: "1A2B" in radix 16 is 4096
 	    * + 2560 + 32 + 11 = 6699. A character that digitValue does not recognise counts as 0.
 	    */
 	   public String toD(String string, int radix) {
		   int sum = 0;
			   for (int j = 0; j < string.length(); j++)
		            sum += digitValue(string.substring(j, j + 1)) * Math.pow(radix, string.length() - j - 1);
		    return  sum + "";
		}
		/**
		 * Maps a single hex digit in either case to 0..15; any other string, including one longer
		 * than one character, gives 0.
		 */
		public  int digitValue(String string) {
		    int a = 0;
		    for (int i = 0; i < 10; i++) {
		        if (string.equals(i + ""))
		            a = i;
		    }
		    if (string.equals("A") || string.equals("a"))
		        a = 10;
		    if (string.equals("B") || string.equals("b"))
		        a = 11;
		    if (string.equals("C") || string.equals("c"))
		        a = 12;
		    if (string.equals("D") || string.equals("d"))
		        a = 13;
		    if (string.equals("E") || string.equals("e"))
		        a = 14;
		    if (string.equals("F") || string.equals("f"))
		        a = 15;
		   return a;
		}

}
