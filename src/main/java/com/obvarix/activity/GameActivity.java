/*
 * Hosts the native game. onCreate checks external storage and starts analytics with the CK channel
 * name. It then copies the shared libraries shipped in assets/libs into the app's data directory
 * and loads them, and only then builds the game object, its JNI bridge and a GameView inside a
 * RelativeLayout. The other lifecycle callbacks forward to CKSDK, with pause and resume also going
 * to the view and both analytics agents.
 */
package com.obvarix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ck.sdk.CKSDK;
import com.ck.sdk.SDKParams;
import com.obvarix.game.Fast8;
import com.obvarix.util.ExitGuard;
import com.obvarix.util.GameView;
import com.obvarix.util.JniProxy;
import com.migu.su8tw.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GameActivity extends Activity {
	private static String TAG = "GameActivity";

	private GameView mView;
	private Fast8 mRacing;
	private RelativeLayout mLayout;
	private JniProxy mJniProxy;
	private ProgressDialog mProgressDialog = null;

	/**
	 * openal is loaded from the app's regular native library path before any library copied from
	 * assets.
	 */
	private void InitLibs() {
		System.loadLibrary("openal");

		// Makes a sibling of the files directory, e.g. /data/user/0/pkg/files becomes
		// /data/user/0/pkg/libs/.
		String dir = getFilesDir().getAbsolutePath().replace("files", "libs/");
        File f = new File(dir);
        if (!f.isDirectory()) {
            if(!f.mkdirs()){
				Log.d(TAG, "create directory failed.");
            }
        }		
		AssetManager mgr = getAssets();
		String[] files = null;
		try {
			files = mgr.list("libs");
			Log.d(TAG, "AssetManager list libs file count:" + files.length);
		} catch (IOException e) {
			e.printStackTrace();
		}		
		for (int i = 0; i < files.length; i++) {
			Log.d(TAG, "libs:" + files[i]);
			// Any asset name containing ".so" is copied, overwriting an earlier copy, and loaded
			// in the order the list returns them.
			if(files[i].contains(".so")) {
				String dstFileName = dir + files[i];
				Log.d(TAG,"create FileOutputStream:" + dstFileName);
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(dstFileName);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				InputStream is = null;
				try {
					is = mgr.open("libs/" + files[i], AssetManager.ACCESS_BUFFER);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					copy(is, fos);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// System.load needs an absolute path, which dstFileName is because dir comes from
				// getAbsolutePath().
				System.load(dstFileName);
			}
		}
    }

	/**
	 * Creates the directory and any missing parents; a failure is only logged.
	 */
	private void _dirChecker(String dir) {
        File f = new File(dir);
 
        if (!f.isDirectory()) {
            if(!f.mkdirs()){
				Log.d(TAG, "create directory failed.");
            }
        }
    }

	/**
	 * Copies in 1024-byte chunks until read returns -1, then flushes and closes both streams; if
	 * either is null it returns at once and closes neither.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		if (in == null) return;
		if (out == null) return;
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		out.flush();
		out.close();
		in.close();
	}

	private void showProgressDialog()
	{
		if ( mProgressDialog == null )
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("please waiting...");
		}
		if ( !mProgressDialog.isShowing() )
		{
			mProgressDialog.show();
		}
	}
	/**
	 * Does nothing if the progress dialog was never created or is not showing.
	 */
	public void dismissProgressDialog()
	{
		if ( mProgressDialog != null && mProgressDialog.isShowing() )
		{
			mProgressDialog.dismiss();
		}       
	}
	/**
	 * Prefers CK_CHANNELNAME, then CK_CHANNELID, and falls back to "ckchannel" when params are
	 * missing or both lookups return null; e.g. only CK_CHANNELID set to 1001 returns "1001".
	 */
	public String getCkChannelName(){
		SDKParams sdkParams = CKSDK.getInstance().getSDKParams();
		if(sdkParams != null){
			String channelName = sdkParams.getString("CK_CHANNELNAME");
			if(channelName != null) return channelName;
			channelName = sdkParams.getString("CK_CHANNELID");
			if(channelName != null) return channelName;
		}
		return "ckchannel";
	}
	/**
	 * Read-only media counts as readable, while isExternalStorageWritable accepts only
	 * MEDIA_MOUNTED.
	 */
	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
			Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) return true;

		return false;
	}

	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) return true;

		return false;
	}
	/**
	 * Forwards activity results to CKSDK after the framework handles them.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CKSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }
	
	/**
     * 横/竖屏
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        CKSDK.getInstance().onConfigurationChanged(configuration);
    }	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean bReadable = true;
		if (!isExternalStorageWritable()) Log.d(TAG,"External Storage can't Write");
		if (!isExternalStorageReadable()) { Log.d(TAG,"External Storage can't read");  bReadable = false;}
		// With primary storage at /storage/emulated/0 this is
		// /storage/emulated/0/Android/data/<package>/files/, created by _dirChecker if absent.
		String dir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName() + "/files/";
		_dirChecker(dir);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		if(!bReadable) {
			Toast.makeText(GameActivity.this, R.string.app_read_storage_fail, Toast.LENGTH_LONG).show();
			finish();
		}
		String ckChannelName = getCkChannelName();
		// The channel name from getCkChannelName labels the analytics session.
		MobclickAgent.startWithConfigure(
				new MobclickAgent.UMAnalyticsConfig(this, "YOUR_UMENG_APPKEY", ckChannelName));		
		// InitLibs runs before Fast8 and JniProxy are built, so the copied libraries are already
		// loaded when those objects are constructed.
		InitLibs();
		mRacing = new Fast8(this);
		mJniProxy = new JniProxy(this, mRacing);
		mRacing.OnCreate(savedInstanceState);
		UMGameAgent.init(this);

		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		mView = new GameView(getApplication());
		mLayout = new RelativeLayout(this);
		mLayout.addView(mView);

		//保持屏幕常亮
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		setContentView(mLayout);
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        CKSDK.getInstance().onDestroy();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 仅首次按下返回键且未被拦截时交给系统处理，其余按键一律不处理
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0
				&& !ExitGuard.handleEvent(ExitGuard.EVENT_BACK)) {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		CKSDK.getInstance().onNewIntent(intent);
	}

	/**
	 * Pause goes to Umeng page analytics, the game view, CKSDK and the Umeng game agent in that
	 * order, and onResume follows the same order.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		//友盟统计
		MobclickAgent.onPause(this);
		mView.onPause();
		CKSDK.getInstance().onPause();
		//友盟统计
		UMGameAgent.onPause(this);
	}

	@Override
    protected void onRestart() {
        super.onRestart();
        CKSDK.getInstance().onRestart();
    }

	@Override
	protected void onResume() {
		super.onResume();
		//友盟统计
		MobclickAgent.onResume(this);
		mView.onResume();
		CKSDK.getInstance().onResume();
		//友盟统计
		UMGameAgent.onResume(this);
	}	

	/**
	 * Like onRestart, onStop and onNewIntent, this only passes the event on to CKSDK after calling
	 * super.
	 */
	@Override
    protected void onStart() {
        super.onStart();
        CKSDK.getInstance().onStart();
    }
	@Override
    protected void onStop() {
        super.onStop();
        CKSDK.getInstance().onStop();
    }
}
