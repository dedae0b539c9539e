/*
 * Shows a battery pack's live readings: sixteen cell voltages, a capacity value, the current time
 * and one status line. After the view is inflated, a one-shot Timer fires after one second and
 * posts a message to mHandler. The handler starts the next one-second Timer and then redraws
 * everything from static DataInfo fields and from mPrmInfo, so refreshes continue as a chain until
 * onDestroyView cancels it. Hex text readings are converted to volts and amps, and a 16-bit status
 * word picks the status text and its colour, in English or German.
 */
package com.ralbeza.bmsforAndroid;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Tab1Activity extends Fragment {
	private Context mContext;
	private View mBaseView;
	/**
	 * Status text view: red while an alarm bit decides the text, white for charging, discharging
	 * and standby.
	 */
	private TextView mTextView_Worn;   //时间和报警的TextView
	private TextView mTextView_Time;     //时间和报警的TextView
	private Button btn_roundButton;
	private TextView mText_batterysizes;    //电池大小
	
	public String[] text_cell = new String[16]; 
	public TextView text_cell1;
	public TextView text_cell2;
	public TextView text_cell3;
	public TextView text_cell4;
	public TextView text_cell5;
	public TextView text_cell6;
	public TextView text_cell7;
	public TextView text_cell8;
	public TextView text_cell9;
	public TextView text_cell10;
	public TextView text_cell11;
	public TextView text_cell12;
	public TextView text_cell13;
	public TextView text_cell14;
	public TextView text_cell15;
	public TextView text_cell16;
	
	/**
	 * Created anew in each onCreateView. Every refresh reads its workState and LanguageChose, so
	 * both must be non-null by the first tick one second later, or init throws a
	 * NullPointerException.
	 */
	public PrmInfo mPrmInfo;
	tab4activity mtab4activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		mContext = getActivity();
		mBaseView = inflater.inflate(R.layout.activity_tab1,container,false);
		mPrmInfo = new PrmInfo();
		// Binds the views before the refresh chain starts, since init writes to all of them.
		CheckView();
		return mBaseView;
	}

	/** The refresh chain lives as long as the view: its next tick is cancelled with it. */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		refreshTimer.cancel();
		mHandler.removeCallbacksAndMessages(null);
	}
	
	 private void CheckView() { 
		    text_cell1 = mBaseView.findViewById(R.id.text_cell1);
		    text_cell2 = mBaseView.findViewById(R.id.text_cell2);
		    text_cell3 = mBaseView.findViewById(R.id.text_cell3);
		    text_cell4 = mBaseView.findViewById(R.id.text_cell4);
		    text_cell5 = mBaseView.findViewById(R.id.text_cell5);
		    text_cell6 = mBaseView.findViewById(R.id.text_cell6);
		    text_cell7 = mBaseView.findViewById(R.id.text_cell7);
		    text_cell8 = mBaseView.findViewById(R.id.text_cell8);
		    text_cell9 = mBaseView.findViewById(R.id.text_cell9);
		    text_cell10 = mBaseView.findViewById(R.id.text_cell10);
		    text_cell11 = mBaseView.findViewById(R.id.text_cell11);
		    text_cell12 = mBaseView.findViewById(R.id.text_cell12);
		    text_cell13 = mBaseView.findViewById(R.id.text_cell13);
		    text_cell14 = mBaseView.findViewById(R.id.text_cell14);
		    text_cell15 = mBaseView.findViewById(R.id.text_cell15);
		    text_cell16 = mBaseView.findViewById(R.id.text_cell16);
	        mTextView_Time = mBaseView.findViewById(R.id.text_time);  
	        mTextView_Worn = mBaseView.findViewById(R.id.text_worn);  
	        mText_batterysizes = mBaseView.findViewById(R.id.text_batterysizes);  
	        // The first refresh comes one second after the view is created, so the views show
	        // their layout defaults until then.
	        RefreshTimerStart();
	 }
	 
	 
	 /**
	  * Holds only the most recent Timer. Each RefreshTimerStart replaces it, and onDestroyView
	  * cancels whichever one it holds at that moment.
	  */
	 private Timer refreshTimer;

	 public void RefreshTimerStart() {
			//用于开启Timer，1秒后通知Handler刷新界面
			refreshTimer = new Timer();
			// A delay with no period runs the task once, after 1000 ms. Repetition comes only from
			// the handler starting a new Timer on each message.
			refreshTimer.schedule(new TimerTask() {
				// A new TimerTask is made on every call and each runs once, so cnt goes from 0 to
				// 1 and every message carries what = 1.
				int cnt =0 ;
				@Override
				public void run() {
					cnt++;
					Message message = new Message();
					message.what = cnt;
					if (cnt>10000){		
						cnt =0;
					}
					Log.e("cnt===", String.valueOf(cnt));
					// run executes on the Timer's own thread, so the views are not touched here;
					// the message hands the work over to mHandler's thread.
					mHandler.sendMessage(message);
					System.gc();
				}
			}, 1000L );
		}
	 
	 /**
	  * The no-argument Handler is built during field initialisation, so it is bound to the Looper
	  * of the thread that constructs the fragment. handleMessage, and therefore init, runs on that
	  * thread.
	  */
	 public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both branches schedule the next tick before redrawing. Because what is always 1, the
			// first branch is the one taken.
			if (msg.what > 0) {
				RefreshTimerStart();
				Log.i("msg.what", "be11111111111111111");
				init();
			} else {
				RefreshTimerStart();
				Log.i("msg.what", "begin2222222222");
				init();

			}
		}
	 };
	 
	 
	 /**
	  * Re-reads all data on every call. Integer.parseInt throws NumberFormatException if any Vcell
	  * entry, CurrC or CurrD is null or not hex text.
	  */
	 private void init(){
		//转化电压值，每一截电池电压才用Vcell数组，数组值/1000保留两位小数
		 text_cell1.setText(String.format("%02.2f", Integer.parseInt(DataInfo.Vcell[0],16)/1000.0)+"V");
		 text_cell2.setText(String.format("%02.2f", Integer.parseInt(DataInfo.Vcell[1],16)/1000.0)+"V");
		 text_cell3.setText(String.format("%02.2f", Integer.parseInt(DataInfo.Vcell[2],16)/1000.0)+"V");
		 text_cell4.setText(String.format("%02.2f", Integer.parseInt(DataInfo.Vcell[3],16)/1000.0)+"V");
		 text_cell5.setText(String.format("%02.2f", Integer.parseInt(DataInfo.Vcell[4],16)/1000.0)+"V");
		 text_cell6.setText(String.format("%02.2f", Integer.parseInt(DataInfo.Vcell[5],16)/1000.0)+"V");
		 text_cell7.setText(String.format("%02.2f", Integer.parseInt(DataInfo.Vcell[6],16)/1000.0)+"V");
		 text_cell8.setText(String.format("%02.2f", Integer.parseInt(DataInfo.Vcell[7],16)/1000.0)+"V");
		 text_cell9.setText(String.format("%02.2f", Integer.parseInt(DataInfo.Vcell[8],16)/1000.0)+"V");
		 text_cell10.setText(String.format("%02.2f", Integer.parseInt(DataInfo.Vcell[9],16)/1000.0)+"V");
		 text_cell11.setText(String.format("%02.2f", Integer.parseInt(DataInfo.Vcell[10],16)/1000.0)+"V");
		 text_cell12.setText(String.format("%02.2f", Integer.parseInt(DataInfo.Vcell[11],16)/1000.0)+"V");
		 text_cell13.setText(String.format("%02.2f", Integer.parseInt(DataInfo.Vcell[12],16)/1000.0)+"V");
		 text_cell14.setText(String.format("%02.2f",Integer.parseInt(DataInfo.Vcell[13],16)/1000.0)+"V");
		 text_cell15.setText(String.format("%02.2f", Integer.parseInt(DataInfo.Vcell[14],16)/1000.0)+"V");
		 text_cell16.setText(String.format("%02.2f", Integer.parseInt(DataInfo.Vcell[15],16)/1000.0)+"V");
		 
		// Shown exactly as stored, with no parsing or unit.
		String batterySizeNum = DataInfo.BatterySizeNum;//获取电池容量
		mText_batterysizes.setText(batterySizeNum);
		
		
		//解析报警状态，二进制数据
		// Hex text goes to a decimal string, then to an int, then to binary digits. For example
		// "0005" gives "101".
		String workState = Integer.toBinaryString(Integer.valueOf(toD(mPrmInfo.workState, 16)));
		Log.e("workState==", workState);
		while(workState.length()<16){ //补足16位，避免后面截取字符串时出错
			workState="0"+workState;
		}
		// The fixed substring indices below assume exactly 16 digits, so workState must fit in 16
		// bits, at most "FFFF".
		String workStateBits[] = new String[16];
		// workStateBits[i] holds bit i, counted from the least significant bit. In the "0005"
		// example, entries 0 and 2 are "1".
		workStateBits[0]= workState.substring(16-1,16);// 取出二进制的第1位	
		workStateBits[1]= workState.substring(16-2,15);// 取出二进制的第2位	
		workStateBits[2]= workState.substring(16-3,14);// 取出二进制的第3位		
		workStateBits[3]= workState.substring(16-4,13);// 取出二进制的第4位
		workStateBits[4]= workState.substring(16-5,12);// 取出二进制的第5位
		workStateBits[5]= workState.substring(16-6,11);// 取出二进制的第6位
		workStateBits[6]= workState.substring(16-7,10);// 取出二进制的第7位
		workStateBits[7]= workState.substring(16-8,9);// 取出二进制的第8位	
		workStateBits[8]= workState.substring(16-9,8);// 取出二进制的第9位
		workStateBits[9]= workState.substring(16-10,7);// 取出二进制的第10位
		workStateBits[10]= workState.substring(16-11,6);// 取出二进制的第11位	
		workStateBits[11]= workState.substring(16-12,5);// 取出二进制的第12位
		workStateBits[12]= workState.substring(16-13,4);// 取出二进制的第13位
		workStateBits[13]= workState.substring(16-14,3);// 取出二进制的第14位
		workStateBits[14]= workState.substring(16-15,2);// 取出二进制的第15位
		workStateBits[15]= workState.substring(16-16,1);// 取出二进制的第16位
		// Only "English" and "German" update the time and status. Any other value leaves both
		// TextViews as they were, and a null value throws.
		String LanguageChose =mPrmInfo.LanguageChose;
		if(LanguageChose.equals("English") || LanguageChose.equals("German")){
			double CurrCharge,CurrDischarge;
			// For example, CurrC = "0014" is 20, giving 20 / 100 * 5 = 1.0 A. The 0.5 threshold
			// used below equals a raw value of "000A".
			CurrCharge=Integer.parseInt(DataInfo.CurrC,16)/100.0*5;//计算电池组的电流值
			CurrDischarge=Integer.parseInt(DataInfo.CurrD,16)/100.0*5;

			String str = "yyyy-MM-dd-HH:mm:ss";
			SimpleDateFormat formatter = new SimpleDateFormat(str);
			Date date = new Date(System.currentTimeMillis());
			String nowTime = formatter.format(date);
			mTextView_Time.setText(nowTime);
			// Red is the default for every alarm branch. Only the non-alarm branches below switch
			// the colour back to white, so this must come before them.
			mTextView_Worn.setTextColor(Color.parseColor("#FF0000"));//文字颜色
			if(LanguageChose.equals("English")){//英文
					 // Bits are tested from 0 upward and the first set bit decides the text, so
					 // lower bits take priority: "0005" shows Charging, not Overvoltage. Bits 12
					 // to 15 are never read.
					 if(workStateBits[0].equals("1")){
						 mTextView_Worn.setText("Charging");
						 mTextView_Worn.setTextColor(Color.parseColor("#FFFFFF"));//文字颜色
					}else if(workStateBits[1].equals("1")){
						mTextView_Worn.setText("Discharging ");
						mTextView_Worn.setTextColor(Color.parseColor("#FFFFFF"));//文字颜色
						}else if(workStateBits[2].equals("1")){
							mTextView_Worn.setText("Overvoltage ");
							}else if(workStateBits[3].equals("1")){
								mTextView_Worn.setText("Undervoltage");
								}else if(workStateBits[4].equals("1")){
									mTextView_Worn.setText("Over Current when Charging");
									}else if(workStateBits[5].equals("1")){
										mTextView_Worn.setText("Short circuit");
										}else if(workStateBits[6].equals("1")){
											mTextView_Worn.setText("Over Current When Discharging1");
											}else if(workStateBits[7].equals("1")){
												mTextView_Worn.setText("Over Current When Discharging2");
												}else if(workStateBits[8].equals("1")){
													mTextView_Worn.setText("High Temp When Charging");
													}else if(workStateBits[9].equals("1")){
														// With bit 9 set, a charge current of at least 0.5
														// turns the low-temperature alarm into a white
														// Standby text.
														if(CurrCharge>=0.5){
															mTextView_Worn.setText("Standby");
															mTextView_Worn.setTextColor(Color.parseColor("#FFFFFF"));//文字颜色
															}else{
																mTextView_Worn.setText("Low Temp When Charging");
															}
														}else if(workStateBits[10].equals("1")){
															mTextView_Worn.setText("High Temp When Discharching");
															}else if(workStateBits[11].equals("1")){
																mTextView_Worn.setText("Low Temp When Discharging");
																}else{
																	// No bit from 0 to 11 is set, so the text comes from
																	// the currents alone. Charge is checked before
																	// discharge, and both below 0.5 give Standby.
																	mTextView_Time.setText(nowTime);
																	mTextView_Worn.setTextColor(Color.parseColor("#FFFFFF"));//文字颜色
																	if(CurrCharge>=0.5){
																		mTextView_Worn.setText("Charging");
																		}else if(CurrDischarge>=0.5){
																			mTextView_Worn.setText("Discharging");
																			}else{
																				mTextView_Worn.setText("Standby");
																			}
																	}
					
		}else if(LanguageChose.equals("German")){//德语
			// Uses the same bit order, colour rules and 0.5 current thresholds as the English
			// branch, with different texts.
			if(workStateBits[0].equals("1")){
				mTextView_Worn.setTextColor(Color.parseColor("#FFFFFF"));//文字颜色
				 mTextView_Worn.setText("Lading");
			}else if(workStateBits[1].equals("1")){
				mTextView_Worn.setText("Utlading ");	
				mTextView_Worn.setTextColor(Color.parseColor("#FFFFFF"));//文字颜色
				}else if(workStateBits[2].equals("1")){
					mTextView_Worn.setText("Over Spannung ");						
					}else if(workStateBits[3].equals("1")){
						mTextView_Worn.setText("Under Spannung");							
						}else if(workStateBits[4].equals("1")){
							mTextView_Worn.setText("Over strøm når du lader");
							}else if(workStateBits[5].equals("1")){
								mTextView_Worn.setText("Kortslutning");
								}else if(workStateBits[6].equals("1")){
									mTextView_Worn.setText("Overstrøm når utladning1");
									}else if(workStateBits[7].equals("1")){
										mTextView_Worn.setText("Overstrøm når utladning2");
										}else if(workStateBits[8].equals("1")){
											mTextView_Worn.setText("Høy temp ved lading");
											}else if(workStateBits[9].equals("1")){
												if(CurrCharge>=0.5){
													mTextView_Worn.setText("Vent litt");
												}else{
													mTextView_Worn.setText("Lavt temp ved lading");
													}
												}else if(workStateBits[10].equals("1")){
													mTextView_Worn.setText("Høyt temp ved utslipp");
													}else if(workStateBits[11].equals("1")){
														mTextView_Worn.setText("Lavt temp ved utslipp");
														}else{
															mTextView_Time.setText(nowTime);
															mTextView_Worn.setTextColor(Color.parseColor("#FFFFFF"));//文字颜色
															if(CurrCharge>=0.5){
																mTextView_Worn.setText("Lading");
																}else if(CurrDischarge>=0.5){
																	mTextView_Worn.setText("Utlading");
																	}else{
																		mTextView_Worn.setText("Vent litt");
																	}
															}
		}
		}

	 }
	 
	 
	///转换进制，目前的用来将16进制转换位10进制
		public String toD(String Binary, int scale){//Binary 为字符串 16进制      scale = 16
		         // Evaluates the digits as a base-scale number, most significant first: "1F" with
		         // scale 16 gives 1*16 + 15 = 31, returned as "31". An empty string gives "0".
		         int sum = 0;
		         for(int i =0 ;i < Binary.length() ;i++)    {   
		           // Math.pow yields a double, and += narrows the running total back to int on
		           // each step.
		           sum += digitValue(Binary.substring(i, i+1))*Math.pow(scale,Binary.length()-i-1)  ; 	           
		         }
		         return String.valueOf(sum);
	}
		//将一位十六进制字符转换成对应的数值
		public int digitValue (String input){
			  // Returns 0 for anything that is not a single character from 0-9, A-F or a-f, so bad
			  // input is read as a zero digit.
			  int value = 0;
			for (int i = 0 ;i < 10 ; i++){
			    if (input.equals(String.valueOf(i))){
			    	value = i;
			    }
			}
			// Letters are matched in both cases. With scale 16, these six checks and the digit
			// loop cover every hex digit.
			if(input.equals("A")||input.equals("a")) {	value = 10;	}
			if(input.equals("B")||input.equals("b")) {	value = 11;	}
			if(input.equals("C")||input.equals("c")) {	value = 12;	}
			if(input.equals("D")||input.equals("d")) {	value = 13;	}
			if(input.equals("E")||input.equals("e")) {	value = 14;	}
			if(input.equals("F")||input.equals("f")) {	value = 15;	}			
			return value;		
		}	
	

}
