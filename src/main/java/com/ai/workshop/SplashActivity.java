/*
 * Shows the splash screen and decides when to leave it. Without a network it only shows an alert;
 * otherwise it starts a version check on a background thread and a one-second timer, and both
 * report to one handler. Only after both have reported does init() choose between the login and
 * guide screens. If the user accepts an upgrade, the activity binds UpdateService and trades
 * Messengers with it. The service's progress messages then drive a progress dialog, and closing
 * that dialog either asks the service to install or cancels the download and lets the splash
 * continue.
 */
package com.ai.workshop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.workshop.util.DeviceUtil;
import com.ai.workshop.util.IOUtil;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class SplashActivity extends Activity implements
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
	/**
	 * Wait between init() choosing a screen and the screen actually starting.
	 */
	private static final long SPLASH_DELAY_MILLIS = 500L;
	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;
	private ProgressDialog progressDialog;
	private boolean downloading;
	
	/**
	 * 被带到前台时直接结束
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Finishing before setContentView means no layout, network check or update check runs for
		// this launch.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		} else {
			setContentView(R.layout.splash);
			// Without a network neither the check nor the timer starts, so the activity waits on
			// the alert's buttons.
			if (checkNetWork()) {
				checkUpdate();
				handler.post(runnable);
			}
		}
	}

	boolean isFirstIn = false;
	
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Posting through this Runnable lets the "not now" button drop the timer with
			// removeCallbacks, but only while the Runnable itself has not yet run.
			handler.sendEmptyMessageDelayed(104, 1000);
		}
	};
	
	private Handler handler = new Handler() {
		// init runs on whichever arrives second, the check result (102/103) or the timer (104);
		// for example, a check that ends at 300 ms only sets this flag, and the 104 at 1000 ms
		// then calls init.
		private boolean checkUpdateFinished = false;
		private boolean timeout = false;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:
				String text = "检测到新版本:" + msg.obj.toString() + "，是否现在升级？";
				new AlertDialog.Builder(SplashActivity.this).setTitle("版本更新")
						.setMessage(text).setCancelable(false)
						.setPositiveButton("升级", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								bindService(new Intent(SplashActivity.this, UpdateService.class),
										conn, BIND_AUTO_CREATE);
								// Stops the pending timer from leaving the screen during the
								// download; the flag is set so that the 104 sent later from
								// onDismiss navigates at once.
								removeMessages(104);
								checkUpdateFinished = true;
							}
						})
						.setNegativeButton("暂时不", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Sending 102 marks the check as done, but navigation still waits
								// until the timeout flag is set.
								removeCallbacks(SplashActivity.this.runnable);
								checkUpdateFinished = true;
								sendEmptyMessage(102);
							}
						}).create().show();
				break;
			case 102:
				checkUpdateFinished = true;
				if (timeout) {
					init();
				}
				break;
			case 103:
				checkUpdateFinished = true;
				Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
				if (timeout) {
					init();
				}
				break;
			case 104:
				timeout = true;
				if (checkUpdateFinished) {
					init();
				}
				break;
			case 112:
				// The service sends the length as a Long, so it is converted through its string
				// form.
				progressDialog.setMax(Integer.valueOf(msg.obj.toString()));
				break;
			case 113:
				progressDialog.setProgress(Integer.valueOf(msg.obj.toString()));
				break;
			case 114:
				// Dismissing the dialog fires onDismiss, which decides between installing and
				// resuming the splash.
				progressDialog.dismiss();
				break;
			case GO_HOME:
				goHome();
				break;
			case GO_GUIDE:
				goGuide();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	
	private void init() {
		SharedPreferences pref = getSharedPreferences(SHAREDPREFERENCES_NAME,
				MODE_PRIVATE);
		// A missing preference reads as false and leads to the login screen; true leads to the
		// guide. Either way the move happens after SPLASH_DELAY_MILLIS.
		isFirstIn = pref.getBoolean("isFirstIn", false);
		if (!isFirstIn) {
			handler.sendEmptyMessageDelayed(GO_HOME,SPLASH_DELAY_MILLIS );
		} else {
			handler.sendEmptyMessageDelayed(GO_GUIDE,SPLASH_DELAY_MILLIS );
		}
	}

	/**
	 * 跳转到登陆界面
	 * **/
	private void goHome() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		this.finish();
	}
	
	
	private void goGuide() {
		Intent intent = new Intent(this, GuideActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * A null response, an unknown installed version or a version that is not newer all send 102. A
	 * positive compareVersion sends 101 carrying the server string for the dialog. Without
	 * writable storage no request is made, and 103 shows its text as a toast.
	 */
	private void checkUpdate() {
		if (DeviceUtil.isSdcardWriteAble()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String newVersion = getConfigFromServer(UpdateService.HOST
							+ UpdateService.UPDATE_URI);
					if (newVersion == null) {
						handler.sendEmptyMessage(102);
					} else {
						String version = DeviceUtil
								.getAPKVersion(SplashActivity.this);
						if (version != null && newVersion != null) {
							if (DeviceUtil.compareVersion(newVersion, version) > 0) {
								handler.sendMessage(Message.obtain(null, 101,
										newVersion));
							} else {
								handler.sendEmptyMessage(102);
							}
						} else {
							handler.sendEmptyMessage(102);
						}
					}
				}
			}).start();
		} else {
			handler.sendMessage(Message.obtain(null, 103, "存储卡未就绪，更新功能无法使用！"));
		}
	}

	/**
	 * Posts to url with 5-second connect and socket timeouts on both the client and the request.
	 * It returns the body decoded as UTF-8 only on HTTP 200, and null on any other status or on an
	 * I/O error. The connection manager is shut down on every path.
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

	/**
	 * The activity is both the cancel and the dismiss listener, so closing this dialog is what
	 * drives onCancel and onDismiss.
	 */
	private void initProgressDialog() {
		progressDialog = new ProgressDialog(this);
		View view = LayoutInflater.from(this).inflate(R.layout.alert_title, null);
		progressDialog.setCustomTitle(view);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText("软件升级");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setInverseBackgroundForced(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(this);
		progressDialog.setOnDismissListener(this);
		progressDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		System.out.println("onClick");
		downloading = false;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		System.out.println("onCancel");
		downloading = false;
	}

	/**
	 * downloading still being true means 114 closed the dialog after a finished download, so the
	 * service is told to install (115) and the splash finishes. Otherwise 116 stops the service's
	 * copy loop, and 104 lets the splash move on. The flag is then reset in both cases.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		System.out.println("onDismiss");
		try {
			if (mBound) {
				if (downloading) {
					mService.send(Message.obtain(null, 115));
					finish();
				} else {
					mService.send(Message.obtain(null, 116));
					handler.sendEmptyMessage(104);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		downloading = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopService();
	}
	
	/**
	 * Unbinds only while bound, so a second call or a call after a disconnect does nothing.
	 */
	private void stopService() {
		if (mBound) {
			unbindService(conn);
		}
		mBound = false;
	}
	
	private boolean mBound = false;
	private Messenger mService = null;
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
			mBound = false;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = new Messenger(service);
			mBound = true;
			try {
				Message msg = Message.obtain(null, 111);
				// replyTo routes the service's 112/113/114 progress messages into this activity's
				// handler.
				msg.replyTo = mMessenger;
				mService.send(msg);
				// Set before the dialog exists, so a dismissal without a cancel counts as a
				// finished download.
				downloading = true;
				initProgressDialog();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Wraps the same handler, so messages from the service and local messages share one switch.
	 */
	private Messenger mMessenger = new Messenger(handler);
	
	private boolean checkNetWork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network at all.
		if (info == null || !info.isAvailable()) {
			new AlertDialog.Builder(SplashActivity.this)
					.setMessage("网络不给力，请检查网络设置！！！")
					.setTitle("注意")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton("检查网络",
							new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Both buttons finish the activity, so the splash must be
									// relaunched after changing the network settings.
									dialog.dismiss();
									Intent i = new Intent(
											Settings.ACTION_WIFI_SETTINGS);
									startActivity(i);
									finish();
								}
							})
					.setNegativeButton("退出", new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							SplashActivity.this.finish();
						}
					}).create().show();
			return false;
		} else {
			return true;
		}
	}
	
}
