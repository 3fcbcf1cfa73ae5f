/*
 * Bound service that downloads and installs an update APK on request from a client, talking only
 * through Messenger messages. Message 111 stores the client's reply Messenger and starts a thread
 * that streams the APK to external storage, reporting the total length (112), the running byte
 * count (113) and completion (114). Message 115 installs the file only if its package name and
 * signatures match the installed app, and 116 clears the flag that keeps the copy loop running.
 * Message 109 runs a version check that replies 110 or shows a toast through 103.
 */
package com.ai.workshop;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.ai.workshop.util.DeviceUtil;
import com.ai.workshop.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateService extends Service {

	/**
	 * SplashActivity joins this base with UPDATE_URI, and downloadApk joins it with NEW_APK_URI.
	 */
	public static String HOST = "http://203.0.113.10/gbh";
	public static final String UPDATE_URI = "/apk/version.txt";
	public static final String NEW_APK_URI = "/apk/AINComing.apk";
	private File apk;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 109) {
				// 109 always replaces the client, while 111 keeps an existing one.
				mClient = msg.replyTo;
				String url = msg.obj.toString();
				update(url);
			} else if (msg.what == 111) {
				if (mClient == null) {
					mClient = msg.replyTo;
				}
				System.out.println("开始下载");
				downloading = true;
				downloadApk();
			} else if (msg.what == 115) {
				installApk();
			} else if (msg.what == 116) {
				downloading = false;
			} else if(msg.what == 103){
				String toast = msg.obj.toString();
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
			}
		}
	};

	private Messenger mClient;
	private final Messenger mMessenger = new Messenger(handler);
	/**
	 * Written on the handler thread by 111/116 and read by the download thread's loop.
	 */
	private volatile boolean downloading;

	private void downloadApk() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(HOST + NEW_APK_URI);
				try {
					HttpResponse response = client.execute(httpGet);
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					// May be -1 when the server gives no length; it is sent as a Long.
					long max = entity.getContentLength();
					mClient.send(Message.obtain(null, 112, max));
					// The same path is overwritten on every download; apk is assigned before
					// writing, so installApk can find the file.
					apk = new File(Environment.getExternalStorageDirectory()
							+ "/fee/WorkShop.apk");
					writeInputStreamIntoFile(is, apk);
					// Sent whenever the copy returns normally, including when 116 stopped it
					// early.
					mClient.send(Message.obtain(null, 114));
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	/**
	 * If every read fills the 4096-byte buffer, a 10000-byte body reports 4096, 8192 and then
	 * 10000 through message 113.
	 */
	private void writeInputStreamIntoFile(InputStream is, File file)
			throws IOException {
		File parent = file.getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}
		int writed = 0;
		FileOutputStream fos = new FileOutputStream(file);
		byte[] bytes = new byte[4096];
		int len = 0;
		try {
			// downloading is checked before each read, so a 116 stops the copy at the next chunk
			// and leaves a partial file.
			while (downloading && (len = is.read(bytes)) != -1) {
				fos.write(bytes, 0, len);
				writed += len;
				try {
					mClient.send(Message.obtain(null, 113, writed));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			fos.flush();
		} finally {
			fos.close();
			is.close();
		}
	}

	private void installApk() {
		// A missing or mismatched file is deleted, and the failure is shown as a toast through
		// this service's own 103 handling.
		if (apk == null || !isSignedLikeThisApp(apk)) {
			if (apk != null) {
				apk.delete();
			}
			handler.sendMessage(Message.obtain(null, 103, "安装包校验失败"));
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk),
				"application/vnd.android.package-archive");
		// Required because the installer activity is started from a Service context, which has no
		// task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * True only when the archive parses, carries signatures, has this app's package name, and has
	 * signatures equal element by element and in the same order as the installed ones.
	 */
	private boolean isSignedLikeThisApp(File file) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("配对成功");
		return mMessenger.getBinder();
	}

	/**
	 * Follows the same decision path as SplashActivity's check, but a newer version goes to the
	 * client as 110 and every other outcome becomes a local toast.
	 */
	private void update(final String url) {
		Toast.makeText(getApplicationContext(), "正在检测更新，请稍候...", Toast.LENGTH_SHORT).show();
		if (DeviceUtil.isSdcardWriteAble()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String newVersion = getConfigFromServer(HOST + url);
					if (newVersion == null) {
						handler.sendMessage(Message.obtain(null, 103, "未检测到更新信息"));
					} else {
						String version = DeviceUtil.getAPKVersion(UpdateService.this);
						if (version != null && newVersion != null) {
							if (DeviceUtil.compareVersion(newVersion, version) > 0) {
								try {
									mClient.send(Message.obtain(null, 110, newVersion));
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							} else {
								handler.sendMessage(Message.obtain(null, 103, "当前版本已是最新"));
							}
						} else {
							handler.sendMessage(Message.obtain(null, 103, "当前版本已是最新"));
						}
					}
				}
			}).start();
		} else {
			handler.sendMessage(Message.obtain(null, 103, "存储卡未就绪，请检查是否安装正确！"));
		}
	}

	/**
	 * Same request and failure handling as SplashActivity's copy: 5-second timeouts, the body only
	 * on HTTP 200, null otherwise, and the connection manager always shut down.
	 */
	private String getConfigFromServer(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setIntParameter("http.socket.timeout", 5000);
		client.getParams().setIntParameter("http.connection.timeout", 5000);
		HttpPost httpPost = new HttpPost(url);
		httpPost.getParams().setIntParameter("http.socket.timeout", 5000);
		httpPost.getParams().setIntParameter("http.connection.timeout", 5000);
		try {
			HttpResponse response = client.execute(httpPost);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				byte[] bytes = IOUtil.readStream(entity.getContent());
				return new String(bytes, "utf-8");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

}
