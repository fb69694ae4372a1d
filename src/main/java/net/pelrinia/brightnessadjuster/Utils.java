/*
 * Holds logging hooks with empty bodies, so every log call produces no output.
 */
package net.pelrinia.brightnessadjuster;

class Utils {

	/// ログ出力は無効化されている
	static void logException(Exception e){
	}

	/// ログ出力は無効化されている
	static void logDebug(String msg){
        logDebugPlus("Debug", msg);
    }

	static void logDebugPlus(String tag, String msg){
	}
}
