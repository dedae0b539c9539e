/*
 * Keeps one shared MTModule reference in an eagerly created singleton; getMtModule returns null
 * until setMtModule is first called, and each later call replaces the stored module.
 */
package com.ralbeza.bmsforAndroid;

import com.melrelix.modulekit.MTModule;

/**
 * 单例，保存当前连接的设备模块
 */
public class MTOperate {

    private MTModule mtModule;
    private static final MTOperate ourInstance = new MTOperate();

    public static MTOperate getInstance() {
        return ourInstance;
    }

    private MTOperate() {
    }

    public MTModule getMtModule() {
        return mtModule;
    }

    public void setMtModule(MTModule mtModule) {
        this.mtModule = mtModule;
    }
}
