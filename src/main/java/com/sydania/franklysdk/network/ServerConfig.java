package com.sydania.franklysdk.network;

/**
 * サーバー通信の設定値を定義するクラスです。
 * 
 */
public class ServerConfig {

	/**
	 * User-Agent
	 */
	public static final String USER_AGENT = "Frankly-SDK/1.0.0 (Android)";

	/**
	 * HTTP通信のコネクションタイムアウト（ミリ秒）
	 */
	public static final int CONNECTION_TIMEOUT = 5000;

	/**
	 * HTTP通信のデータ受信タイムアウト（ミリ秒）
	 */
	public static final int SO_TIMEOUT = 5000;

	/**
	 * コンストラクタをprivateにすることで、インスタンス化やサブクラス化不可にします。
	 */
	private ServerConfig() {

		// do nothing.
	}

}
