/*
 * The single entry point through which the game script's numbered commands reach native code.
 */
package org.cocos2dx.javascript;

/**
 * 游戏脚本调用原生：cmd 为指令号，gameData 为脚本传来的数据。
 */
public interface JsInterface {
    void call(int cmd, String gameData);
}
