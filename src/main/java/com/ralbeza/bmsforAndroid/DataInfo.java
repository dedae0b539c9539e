/*
 * Holds the latest battery readings as strings, mostly in static fields, so every part of the app
 * reads and writes one shared set of values through the class. Only the RTC time fields belong to
 * each instance. Creating any instance resets that whole shared set, clearing readings stored
 * earlier by other code.
 */
package com.ralbeza.bmsforAndroid;

public class DataInfo {
    //串口信息
    public static String BatterySizeNum;      //设置电池大小后数值
    public static String Disconnect;      //设置电池断开时数值

    //基本信息
    public String Time_t = "0"; //电池设备的RTC时间
    /**
     * The RTC fields are per instance, start at "0" from their initializers and are not touched by
     * the constructor.
     */
    public String Rtc_Year = "0"; //电池设备的RTC时间（年
    public String Rtc_Month = "0"; //电池设备的RTC时间（月
    public String Rtc_Date = "0"; //电池设备的RTC时间（日
    public String Rtc_Weekday = "0"; //电池设备的RTC时间（周
    public String Rtc_Hours = "0"; //电池设备的RTC时间（时
    public String Rtc_Minutes = "0"; //电池设备的RTC时间（分
    public String Rtc_Seconds = "0"; //电池设备的RTC时间（秒
    public static String VoltSum; //总电压V
    public static String CurrC;//充电电流 A
    public static String CurrD;//放电电流 A
    public static String WorkState;//电池工作状态
    public static String Vstate;//电池电压等级
    public static String Cstate;//电池电流等级
    public static String Tstate;//电池温度等级
    public static String Fetstate;//fet状态
    public static String Alarm;//报警信息
    public static String tempNum; //温度探头数
    public static String[] BlanceState = new String[2];
    public static String DchgNum;//放电次数
    public static String ChgNum;//充电次数
    public static String pEng;//电池充电放电电能
    public static String PwmHZ;//pwm频率
    public static String RepairCells;//电池复活情况
    /**
     * Sixteen cell voltage slots, indices 0 to 15; Temperature has eight, 0 to 7, and any larger
     * index throws ArrayIndexOutOfBoundsException.
     */
    public static String[] Vcell = new String[16];//单体电池电压mv
    public static String[] Temperature = new String[8];//单体电池温度

    /**
     * The static arrays stay the same objects here; only their elements are overwritten, so
     * references to them taken earlier also see the reset values.
     */
    DataInfo() {
        // 静态字段在每次创建实例时重置
        BatterySizeNum = "";
        Disconnect = "";
        VoltSum = "0";
        CurrC = "0";
        CurrD = "0";
        WorkState = "0";
        Vstate = "0";
        Cstate = "0";
        Tstate = "0";
        Fetstate = "0";
        Alarm = "0";
        tempNum = "0";
        BlanceState[0] = "0";
        BlanceState[1] = "0";
        DchgNum = "0";
        ChgNum = "0";
        pEng = "0";
        PwmHZ = "0";
        RepairCells = "0";

        //单体电池电压mv
        Vcell[0] = "0";
        Vcell[1] = "0";
        Vcell[2] = "0";
        Vcell[3] = "0";
        Vcell[4] = "0";
        Vcell[5] = "0";
        Vcell[6] = "0";
        Vcell[7] = "0";
        Vcell[8] = "0";
        Vcell[9] = "0";
        Vcell[10] = "0";
        Vcell[11] = "0";
        Vcell[12] = "0";
        Vcell[13] = "0";
        Vcell[14] = "0";
        Vcell[15] = "0";
        //单体电池温度
        Temperature[0] = "0";
        Temperature[1] = "0";
        Temperature[2] = "0";
        Temperature[3] = "0";
        Temperature[4] = "0";
        Temperature[5] = "0";
        Temperature[6] = "0";
        Temperature[7] = "0";
    }
}
