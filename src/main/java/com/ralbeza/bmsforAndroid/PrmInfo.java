package com.ralbeza.bmsforAndroid;

/**
 * Mixes shared static settings with per-instance thresholds; a new PrmInfo resets the statics for
 * every user but only its own instance fields.
 */
public class PrmInfo {
    //软件处理参数设置（临时
    public static String LanguageChose;

    public static String workState; //电池工作状态 0-7位对应闪存8项参数保存控制位
    public static String WarnState;	//警告状态的设置
    public static String MosState; //fet状态设置
    public static String CellNum; //电芯节数
    public static String Addr ;	//电池地址
    public static String EnergyDesign; //电池设计容量（a.h）
    public static String Rsense; //电池采样电阻
    public static String Vref ; //电池AFE基准电压mv
    public static String PsaveEn; //省电使能
    public static String BlanceMode;//电池均衡模式（0：静止均衡。1：动态均衡
    public static String BlanceStartVolt; //电池均衡开始电压 mV
    public static String BlanceDiffVolt; //电池均衡电压压差 mV

    public static String VoltState; //过压欠压状态
    /**
     * Instance fields from here, so each PrmInfo keeps its own threshold values.
     */
    public String VoltHProVal; //过电压保护阈值 mV
    public String VoltHdelay; //过电压保护延时阈值 S
    public String VoltHRelVal; //过电压保护释放阈值 mV
    public String VoltLProVal; //欠电压保护阈值 mV
    public String VoltLdelay; //欠电压保护延时阈值 S
    public String VoltLRelVal; //欠电压保护释放阈值 mV
    public static String CurrentState; //电流使能状态
    public String CurrSProVal; //短路电流保护阈值 A
    public String CurrCProVal; //充电电流保护阈值 mA
    public String CurrCdelay; //充电电流保护延时阈值 S
    public String CurrDProVal1; //放电电流一级保护阈值 A
    public String CurrDdelay1; //放电电流一级保护延时阈值 S
    public String CurrDProVal2; //放电电流二级保护阈值 A
    public String CurrDdelay2; //放电电流二级保护延时阈值 S
    public static String TempState; //温度过温过低状态
    public String TempChgHProVal; //充电过温保护阈值 ℃
    public String TempChgHRelVal; //充电过温保护释放阈值 ℃
    public String TempChgLProVal; //充电过低保护阈值 ℃
    public String TempChgLRelVal; //充电过低保护释放阈值 ℃
    public String TempDchgHProVal; //放电过温保护阈值 ℃
    public String TempDchgHRelVal; //放电过温保护释放阈值 ℃
    public String TempDchgLProVal; //放电过低温保护阈值 ℃
    public String TempDchgLRelVal; //放电过低温保护释放阈值 ℃

    /**
     * Every construction also resets LanguageChose to "English", discarding any language chosen
     * earlier.
     */
    PrmInfo(){
        LanguageChose = "English";
        // Sixteen characters; per the field comment, positions 0 to 7 are the eight flash save
        // control bits.
        workState = "0000000000000000";
        WarnState= "0";
        MosState= "0";
        CellNum= "0";
        Addr = "0";
        EnergyDesign= "0";
        Rsense= "0";
        Vref = "0";
        PsaveEn= "0";
        BlanceMode= "0";
        BlanceStartVolt= "0";
        BlanceDiffVolt= "0";
        // Two characters, unlike the single "0" default of the other state fields.
        VoltState= "00";
        VoltHProVal= "0";
        VoltHdelay= "0";
        VoltHRelVal= "0";
        VoltLProVal= "0";
        VoltLdelay= "0";
        VoltLRelVal= "0";
        CurrentState= "0";
        CurrSProVal= "0";
        CurrCProVal= "0";
        CurrCdelay= "0";
        CurrDProVal1= "0";
        CurrDdelay1= "0";
        CurrDProVal2= "0";
        CurrDdelay2= "0";
        TempState= "0";
        TempChgHProVal= "0";
        TempChgHRelVal= "0";
        TempChgLProVal= "0";
        TempChgLRelVal= "0";
        TempDchgHProVal= "0";
        TempDchgHRelVal= "0";
        TempDchgLProVal= "0";
        TempDchgLRelVal= "0";

    }
}
