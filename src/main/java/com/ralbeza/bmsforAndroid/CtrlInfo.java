package com.ralbeza.bmsforAndroid;

/**
 * Holds controller values as strings; only ConMode and the pEng array itself have defaults, so
 * every other field is null until assigned.
 */
public class CtrlInfo {
    /**
     * Fixed at four slots, each null until filled.
     */
    public String[] pEng = new String[4];//充放电电能显示
    public String ConMode = "10";//省电电压模式

    public String FetState;
    public String DevChging;
    public String DevDchging;
    public String LightFlg;
    public String DevExist; //sfet充电放电导通检测
    public String Vsolar; //太阳能电池电压 V
    public String Vload;  //负载电池电压 V
    public String LoadoffDelay; //负载欠压延时阈值 S

    public String Tlioff;
    public String Temp;
    public String Vlioff; //逆变器关闭电压V
    public String Vlion; //逆变器开启电压 V

    CtrlInfo() {
    }
}
