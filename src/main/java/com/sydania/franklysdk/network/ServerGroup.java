/*
 * Chooses which application server the SDK talks to from a meta-data entry in the app manifest and
 * the app's debuggable flag, then caches that choice in a static field for the rest of the
 * process. getApplicationServer does the lookup once under the class lock.
 * getApplicationServerAddress reuses it to give an unresolved host and port, so no name lookup
 * happens there.
 */
package com.sydania.franklysdk.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.net.InetSocketAddress;
import java.net.URI;

/**
 * サーバーグループを特定するユーティリティクラスです。
 * 
 */
public class ServerGroup {

	/**
	 * サーバーグループを指定するためのメタ情報のキー。
	 */
	private static final String META_KEY_SERVER_GROUP = "com.sydania.franklysdk.ServerGroup";

	private static final URI PRODUCTION_APPLICATION_SERVER = URI.create("https://app.chat-service.example:443");

	private static final URI TEST_APPLICATION_SERVER = URI.create("https://dev-app.chat-service.example:443");

	/**
	 * Set by the first successful call and not cleared, so later changes to the meta data, or a
	 * different context, have no effect.
	 */
	private static URI ALLOCATED_APPLICATION_SERVER = null;

	/**
	 * <p>
	 * アプリのアプリケーションサーバーを特定し返却します。<br>
	 * 特定の根拠は以下の2点です。
	 * </p>
	 * 
	 * <ol>
	 * <li>サーバーグルーピングのメタ情報が設定されているか否か。
	 * <li>デバッガブルの設定がされているか否か。<br>
	 * デバッガブルの設定が「False」のものをリリースアプリにバンドルされ、リリースアプリとして運用されていることを前提としているため。
	 * </ol>
	 * 
	 * 
	 * 以下の優先順位でサーバーグルーピングを判定します。
	 * 
	 * <ol>
	 * <li>{@link ServerGroup#META_KEY_SERVER_GROUP}に設定されている値が"prod"の場合、リリースサーバーのホスト情報を返却します。
	 * <li>{@link ServerGroup#META_KEY_SERVER_GROUP}に設定されている値が"test"の場合、テストサーバーのホスト情報を返却します。
	 * <li>{@link ServerGroup#META_KEY_SERVER_GROUP}に設定されている値が"auto"の場合、デバッガブルの設定が"True"の場合テストサーバー、"False"の場合リリースサーバーのホスト情報を返却します。
	 * <li>{@link ServerGroup#META_KEY_SERVER_GROUP}に設定されていない場合、リリースサーバーのホスト情報を返却します。
	 * <li>上記以外の値が設定されている場合、{@link IllegalArgumentException}を送出します。
	 * </ol>
	 * 
	 * @param context 呼び出し元のコンテキスト
	 * @return アプリのアプリケーションサーバーのホスト情報
	 */
	public synchronized static URI getApplicationServer(Context context) {

		if (ALLOCATED_APPLICATION_SERVER == null) {

			String applicationName = context.getPackageName();
			PackageManager pm = context.getPackageManager();
			ApplicationInfo applicationInfo = null;
			try {
				applicationInfo = pm.getApplicationInfo(applicationName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException ignored) {
			}
			// FLAG_DEBUGGABLE reflects android:debuggable in the manifest; only the "auto" group
			// consults it.
			boolean isDebuggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			String serverGroup = null;
			if (applicationInfo.metaData != null) {
				serverGroup = applicationInfo.metaData.getString(META_KEY_SERVER_GROUP);
			}
			boolean prod;
			// Matching ignores case, so "PROD", "Test" or "Auto" are accepted; e.g. "auto" in a
			// debuggable build selects the test server and in a non-debuggable build the
			// production server.
			if (serverGroup == null || serverGroup.equalsIgnoreCase("prod")) {
				prod = true;
			} else if (serverGroup.equalsIgnoreCase("test")) {
				prod = false;
			} else if (serverGroup.equalsIgnoreCase("auto")) {
				prod = !isDebuggable;
			} else {
				// Throwing leaves the cache unset, so every later call re-reads the meta data and
				// throws again.
				throw new IllegalArgumentException("Unacceptable meta data : key=" + META_KEY_SERVER_GROUP + ", value="
						+ serverGroup);
			}
			ALLOCATED_APPLICATION_SERVER = prod ? PRODUCTION_APPLICATION_SERVER : TEST_APPLICATION_SERVER;
		}

		return ALLOCATED_APPLICATION_SERVER;
	}

	/**
	 * アプリのアプリケーションサーバーを特定し、未解決のサーバーアドレス情報として返却します。
	 * 
	 * @param context 呼び出し元のコンテキスト
	 * @return {@link InetSocketAddress}
	 * @see #getApplicationServer(Context)
	 */
	public static InetSocketAddress getApplicationServerAddress(Context context) {

		URI applicationServer = getApplicationServer(context);

		// The port is the explicit 443 from the chosen URI, and the host stays an unresolved name.
		return InetSocketAddress.createUnresolved(applicationServer.getHost(), applicationServer.getPort());
	}
}
