/*
 * Shows a battery pack's live readings in a fragment: total voltage, current, cycle count,
 * temperature in °C and °F, and two animated gauge pointers for volts and amps. Every value comes
 * from hex strings in static fields of DataInfo and PrmInfo, which init() parses and formats each
 * time it runs. A one-shot Timer posts a message to mHandler about a second later, and the handler
 * re-arms the timer and calls init(), so the screen refreshes roughly once a second until
 * onDestroyView() stops the chain. init() calls SpeedDisplay(), which turns volts and amps into
 * angles for SpeedRotate1() and SpeedRotate2().
 */
package com.ralbeza.bmsforAndroid;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meritsun.bmsforAndroid.bluetooth.UartService;

import java.util.Timer;
import java.util.TimerTask;

public class Tab0Activity extends Fragment {
    int VoltAll = 0;
    public static String batteNums;
    public CtrlInfo mCtrlInfo;
    public PrmInfo mPrmInfo;
    public DataInfo mDataInfo;
    public ImageView cfetImage;
    public ImageView dfetImage;
    public ImageView stateImage;
    public ImageView batteryImage;
    public View mBaseView;
    /**
     * Each WORKSTATE constant is a distinct single bit, 1 through 32768, so together they fit one
     * 16-bit mask and can be OR-ed or tested with AND.
     */
    public static final int WORKSTATE_CING = 1;
    public static final int WORKSTATE_DING = 2;
    public static final int WORKSTATE_VOV = 4;
    public static final int WORKSTATE_VUV = 8;
    public static final int WORKSTATE_OCS = 16;
    public static final int WORKSTATE_SHORT = 32;
    public static final int WORKSTATE_ODS1 = 64;
    public static final int WORKSTATE_ODS2 = 128;
    public static final int WORKSTATE_TCH = 256;
    public static final int WORKSTATE_TCL = 512;
    public static final int WORKSTATE_TDH = 1024;
    public static final int WORKSTATE_TDL = 2048;
    public static final int WORKSTATE_DFET = 4096;
    public static final int WORKSTATE_CFET = 8192;
    public static final int WORKSTATE_SDFEF = 16384;
    public static final int WORKSTATE_SCFEF = 32768;

    public int MOSCD = 0;
    MainActivity mainActivity;
    tab4activity mtab4activity;
    public Context mContext;

    public TextView mText_batterysizes;
    public TextView mTextView_cyclen;
    public TextView mTextView_BatVoltNum;
    public TextView mTextView_ChgCurrent;
    public TextView mTextView_TempPCB;
    public TextView mTextView_Ftemp;

    public TextView mText_ccu;
    public TextView mText_vvo;
    private ProgressBar progressBarElectric;
    private ProgressBar progressBarCyclen;
    private TextView text_tap0_temp;
    private TextView text_tap0_cyclen;
    private ImageView iv_speed_pointer1, iv_speed_pointer2;
    private UartService mService = null;
    private BluetoothDevice mDevice = null;
    private BluetoothAdapter mBtAdapter = null;

    ImageView iv_cfet;
    ImageView iv_dfet;

    /**
     * Created without a Looper argument, so handleMessage runs on the thread that constructed the
     * fragment; the timer thread only posts here, and all view updates happen on this side.
     */
    public final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The timer task's cnt never leaves 0, so each tick takes the else branch, which
            // re-arms the timer before redrawing.
            if (msg.what > 0) {
                init();
                SpeedDisplay();
            } else {
                RefreshTimerStart();
                Log.i("msg.what", "begin");
                init();
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        mBaseView = inflater.inflate(R.layout.activity_view2, container, false);
        // findView also starts the first timer, and the views must be looked up before init()
        // writes to them.
        findView();

        // Draws once immediately instead of leaving the layout's placeholder text until the first
        // tick.
        init();

        return mBaseView;
    }

    /** The refresh chain lives as long as the view: its next tick is cancelled with it. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        refreshTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
    }

    private void findView() {
        iv_speed_pointer1 = mBaseView.findViewById(R.id.iv_speed_pointe1);
        iv_speed_pointer2 = mBaseView.findViewById(R.id.iv_speed_pointe2);

        mText_batterysizes = mBaseView.findViewById(R.id.text_batterysizes);
        mTextView_cyclen = mBaseView.findViewById(R.id.TextView_cycles);
        mTextView_BatVoltNum = mBaseView.findViewById(R.id.TextView_VoltAll);
        mTextView_ChgCurrent = mBaseView.findViewById(R.id.TextView_chgcurr);
        mTextView_TempPCB = mBaseView.findViewById(R.id.TextView_Temp);
        mTextView_Ftemp = mBaseView.findViewById(R.id.TextView_Temp2);

        progressBarElectric = mBaseView.findViewById(R.id.progress_bar_h);

        mText_vvo = mBaseView.findViewById(R.id.text_vvo);
        mText_ccu = mBaseView.findViewById(R.id.text_ccu);

        RefreshTimerStart();//启动定时器

    }

    /**
     * Hex millivolts to a volt string, e.g. "0CE4" is 3300 and gives "3.3".
     */
    public String Vcell2Str(String d) {
        return String.valueOf((double) Integer.parseInt(d, 16) / 1000);
    }

    /**
     * Replaced on every RefreshTimerStart call; onDestroyView cancels whichever instance is
     * current.
     */
    private Timer refreshTimer;

    public  void RefreshTimerStart(){
        refreshTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            int cnt = 0;

            public void run() {
                // run() executes on the Timer's own thread, so it only hands a message to mHandler
                // rather than touching views.
                Message message = new Message();
                message.what = cnt;
                mHandler.sendMessage(message);

                System.gc();
            }
        };

        // One-shot delay, not a repeating schedule; the handler starts a new timer for the next
        // tick.
        refreshTimer.schedule(timerTask, 1000);
    }

    public void init() {
        String BatterySizes = DataInfo.BatterySizeNum;
        mText_batterysizes.setText(BatterySizes);
        this.getResources().getAssets();
        SpeedDisplay();


        //电池组总电压
        int intVoltBat = 0;
        // Adds 16 cell voltages in millivolts; e.g. sixteen cells at 3300 give 52800, shown as
        // "52.80 V".
        for (int i = 0; i < 16; i++) {
            intVoltBat += Integer.parseInt(DataInfo.Vcell[i], 16);
        }
        // A total of 1000 mV or less is treated as no reading and shown as zero.
        if (intVoltBat > 1000) {
            mTextView_BatVoltNum.setText(String.format("%02.2f ", intVoltBat / 1000.0) + "V");
        } else {
            mTextView_BatVoltNum.setText("0.00 V");
        }


        // Raw current counts are in 0.05 A steps, e.g. 0x64 = 100 counts gives 5.0 A.
        double dblCurrCharge = Integer.parseInt(DataInfo.CurrC, 16) / 20.0;
        double dblCurrDischarge = Integer.parseInt(DataInfo.CurrD, 16) / 20.0;
        //电池组电流
        if (dblCurrCharge < 0.5) {
            // Charge is below 0.5 A here; discharge is shown with a minus sign once it reaches 0.5
            // A, otherwise the pack reads "0 A".
            if (dblCurrDischarge < 0.5) {
                mTextView_ChgCurrent.setText("0 A");
            } else {
                mTextView_ChgCurrent.setText("-" +
                        String.format("%02.2f ", dblCurrDischarge) + "A");
            }
        } else {
            // Charge of 0.5 A or more is shown even when the discharge value is also nonzero.
            mTextView_ChgCurrent.setText(String.format("%02.2f ", dblCurrCharge) + "A");
        }


        String language = PrmInfo.LanguageChose;//语言
        int DchgNum = Integer.parseInt(DataInfo.DchgNum, 16);
        int CchgNum = Integer.parseInt(DataInfo.ChgNum, 16);

        // The cycle count is the smaller of the discharge and charge counters.
        int DnumTemp = DchgNum < CchgNum ? DchgNum : CchgNum;

        // Only "English" and "German" set these labels; any other value leaves the text already in
        // the views.
        if (language.equals("English")) {
            mText_vvo.setText("VOLTAGE ");
            mText_ccu.setText("CURRENT");
            mTextView_cyclen.setText("" + DnumTemp + " Cycles");
        } else if (language.equals("German")) {
            mText_vvo.setText("SPENNING ");
            mText_ccu.setText("STRØM");
            mTextView_cyclen.setText("" + DnumTemp + " Zyklen");
        }

        //电池组温度
        double TemPCB = Integer.parseInt(DataInfo.Temperature[0], 16) - 40;
        // Temperature bytes carry a +40 offset, e.g. raw 0x41 = 65 gives 25.0℃.
        mTextView_TempPCB.setText(String.format("%01.1f", TemPCB) + "℃");
        //华氏度换算
        double TemPCBF = (Integer.parseInt(DataInfo.Temperature[0], 16) - 40) * 1.8 + 32;
        // Same reading converted, e.g. 25 °C gives 25 × 1.8 + 32 = 77.0°F.
        mTextView_Ftemp.setText(String.format("%01.1f", TemPCBF) + "°F");

        int electricValue = (Integer.parseInt(DataInfo.Temperature[0], 16) - 40);
        // Adding 40 back yields the raw byte, so the bar shows the offset value, 65 for 25 °C.
        electricValue = electricValue + 40;
        progressBarElectric.setProgress(electricValue);

        DisplayWorkState(PrmInfo.MosState);

    }

    /**
     * Computes the two pointer angles from the same DataInfo fields that init() displays, then
     * starts both rotations.
     */
    public void SpeedDisplay() {
        double ChgCurr;
        double BatVolt;

        double DisCurr;
        double PointerCurr;
        int BatVoltIntTotal = 0;
        for (int i = 0; i < 16; i++) {
            BatVoltIntTotal += Integer.parseInt(DataInfo.Vcell[i], 16);
        }
        // Truncated to whole volts, e.g. 52800 mV gives 52.
        BatVolt = (int) (BatVoltIntTotal / 1000.0);

        ChgCurr = Integer.parseInt(DataInfo.CurrC, 16) / 20.0;
        DisCurr = Integer.parseInt(DataInfo.CurrD, 16) / 20.0;

        // The pointer follows charge current when it is at least 0.5 A, otherwise discharge
        // current.
        if (ChgCurr < 0.5) {
            PointerCurr = DisCurr;
        } else {
            PointerCurr = ChgCurr;
        }
        Log.e("PointerCurr===", String.valueOf(PointerCurr));
        if (PointerCurr == 0) {
            speed_degrees2 = 0;
        } else {
            // Charge uses a compressed three-part scale: 20 A gives 35°, 50 A gives 52.5°, 100 A
            // gives 70°.
            if (ChgCurr > 0.5) {
                // above 100 A the previous charge angle is kept
                if (PointerCurr <= 20) {
                    // E.g. 10 A charge gives 105 × 10 / 60 = 17.5°.
                    speed_degrees2 = (105 * PointerCurr) / 60;
                } else if (PointerCurr <= 50) {
                    speed_degrees2 = (20 + (PointerCurr - 20) / 3) * 105 / 60;
                } else if (PointerCurr <= 100) {
                    speed_degrees2 = (30 + (PointerCurr - 50) / 5) * 105 / 60;
                }
            } else {
                // The discharge angle shrinks as current grows: 0 A is about 106.4°, 20 A about
                // 70.9°, 50 A about 53.2°, 150 A about 17.7°, and 300 A reaches 0°.
                if (DisCurr > 0.5) {
                    if (PointerCurr <= 20) {
                        speed_degrees2 = (30 - PointerCurr / 2) * 78 / 22;
                    } else if (PointerCurr <= 50) {
                        speed_degrees2 = (20 - (PointerCurr - 20) / 6) * 78 / 22;
                    } else if (PointerCurr <= 150) {
                        speed_degrees2 = (15 - (PointerCurr - 50) / 10) * 78 / 22;
                    } else if (PointerCurr <= 300) {
                        speed_degrees2 = (5 - (PointerCurr - 150) / 30) * 78 / 22;
                    } else {
                        // Discharge above 300 A pins the angle at the scale's end, 0°.
                        speed_degrees2 = 0;
                    }
                } else {
                    speed_degrees2 = 0;
                }
            }
        }

        if (BatVolt == 0) {
            speed_degrees1 = 0;
        } else {
            // Capped at 60 V, the top of the gauge: 60 × 78 / 22 ≈ 212.7°.
            if (BatVolt > 60) {
                BatVolt = 60;
            }
            // E.g. 52 V gives about 184.4°.
            speed_degrees1 = BatVolt * 78 / 22;
        }

        SpeedRotate1(speed_degrees1);
        SpeedRotate2(speed_degrees2);
    }

    /**
     * Kept between calls, so a branch that assigns nothing leaves the previous tick's angle in
     * place.
     */
    double speed_degrees1;
    double speed_degrees2;
    /**
     * The angle each pointer was last sent to, used as the start of its next animation so it turns
     * on from where it stopped.
     */
    int src_degrees1, src_degrees2;

    void SpeedRotate1(double speed_degree_num) {
        int degree = 0;
        // Shifts the gauge angle into the image's frame, e.g. 184.4° becomes 106 and 0 V becomes
        // -78.
        degree = (int) (speed_degree_num - 78);
        AnimationSet aset = new AnimationSet(true);
        // Pivots at half the image's width and 60% of its height.
        RotateAnimation ra = new RotateAnimation(src_degrees1, degree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.6f);
        ra.setDuration(1000);
        aset.addAnimation(ra);
        // Keeps the pointer at its end angle after the one-second animation ends, matching the
        // next start angle.
        aset.setFillAfter(true);
        iv_speed_pointer1.startAnimation(aset);
        src_degrees1 = degree;
    }

    void SpeedRotate2(double speed_degree_num) {
        int degree = 0;
        // The offset follows the scale that SpeedDisplay chose, by the same amps and 0.5 A
        // threshold.
        double ChgCurr = Integer.parseInt(DataInfo.CurrC, 16) / 20.0;
        double DisCurr = Integer.parseInt(DataInfo.CurrD, 16) / 20.0;

        // Charge scale angles shift by +28 and discharge by -78; e.g. 10 A charge gives 17.5 + 28
        // = 45, 10 A discharge gives about 88.6 - 78 = 10, and no current gives 28.
        if (ChgCurr > 0.5) {
            degree = (int) (speed_degree_num + 28);

        } else if (DisCurr > 0.5) {
            degree = (int) (speed_degree_num - 78);
        } else {
            degree = (int) (speed_degree_num + 28);
        }

        AnimationSet aset = new AnimationSet(true);
        RotateAnimation ra = new RotateAnimation(src_degrees2, degree,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.6f);
        ra.setDuration(1000);
        aset.addAnimation(ra);
        aset.setFillAfter(true);
        iv_speed_pointer2.startAnimation(aset);
        src_degrees2 = degree;
    }

    public void DisplayWorkState(String dat) {
    }

    /**
     * This reads a in base b and returns the decimal string, for example "1F" with 16 gives "31".
     * Each digit is valued through digitValue().
     */
    public String toD(String a, int b) {
        // Math.pow returns a double; the compound += narrows each product back to int.
        int sum = 0;
        for (int i = 0; i < a.length(); i++) {
            sum += digitValue(a.substring(i, i + 1)) * Math.pow(b, a.length() - i - 1);
        }
        return String.valueOf(sum);
    }

    public int digitValue(String a) {
        int k = 0;
        // Any character other than 0-9 or A-F in either case yields 0, and digits are not checked
        // against the base, so toD("9", 8) gives "9".
        for (int i = 0; i < 10; i++) {
            if (a.equals(String.valueOf(i))) {
                k = i;
            }
        }
        if (a.equals("A") || a.equals("a")) {
            k = 10;
        }
        if (a.equals("B") || a.equals("b")) {
            k = 11;
        }
        if (a.equals("C") || a.equals("c")) {
            k = 12;
        }
        if (a.equals("D") || a.equals("d")) {
            k = 13;
        }
        if (a.equals("E") || a.equals("e")) {
            k = 14;
        }
        if (a.equals("F") || a.equals("f")) {
            k = 15;
        }
        return k;
    }

}
