/*
 * Runs the startup screen that checks the client version and downloads before handing off to the
 * game activity. onCreate rejects devices below API 19, then starts a three-second background ping
 * timer, adds the server-selection fragment hidden, and shows a loading dialog for the
 * CLIENT_VERSION step. DownloadManager and DialogManager hold this activity and call back into the
 * show, update and hide dialog methods, and into changeFragment and enterToGameActivity. Each show
 * method posts to the UI thread, hides every dialog, then lazily creates and reuses its own
 * instance, so one dialog is normally visible at a time.
 */
package com.zalvidor.shentu.yqwb.ui.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zalvidor.shentu.yqwb.MainApplication;
import com.zalvidor.shentu.yqwb.R;
import com.zalvidor.shentu.yqwb.constants.Constants;
import com.zalvidor.shentu.yqwb.constants.Constants.AlertDialogType;
import com.zalvidor.shentu.yqwb.constants.Constants.DownloadStep;
import com.zalvidor.shentu.yqwb.constants.Constants.ErrorCode;
import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.db.AppInfo;
import com.zalvidor.shentu.yqwb.db.RecentLoginServerList;
import com.zalvidor.shentu.yqwb.db.SharedPreference;
import com.zalvidor.shentu.yqwb.db.SoInfo;
import com.zalvidor.shentu.yqwb.manager.DialogManager;
import com.zalvidor.shentu.yqwb.manager.DownloadManager;
import com.zalvidor.shentu.yqwb.ui.dialog.CustomAlertDialog;
import com.zalvidor.shentu.yqwb.ui.dialog.DownloadApkDialog;
import com.zalvidor.shentu.yqwb.ui.dialog.DownloadDialog;
import com.zalvidor.shentu.yqwb.ui.dialog.LoadingDialog;
import com.zalvidor.shentu.yqwb.ui.dialog.RepairDialog;
import com.zalvidor.shentu.yqwb.ui.fragment.SelectServerFragment;
import com.zalvidor.shentu.yqwb.util.DeviceUtil;
import com.zalvidor.shentu.yqwb.util.NetUtil;
import com.zalvidor.shentu.yqwb.util.PingUtil;
import com.zalvidor.shentu.yqwb.util.ToastUtil;
import com.zalvidor.shentu.yqwb.util.Tools;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {

	private static boolean firstPingFlag = false;
	private MainActivity mContext;

	private FragmentManager mFragmentManager; // 管理者
	private SelectServerFragment mSelectServerFragment; // 选服Fragment
	private Bundle mSavedInstanceState;
	/**
	 * Last index passed to changeFragment; it is recorded even for 0 and 2, which show nothing.
	 */
	private int mFragmentIndex = 0;

	/**
	 * Stays true until the first onResume, so the resume that follows onCreate does not restart
	 * the version check that onCreate already started.
	 */
	private boolean isFirstResume = true; // 开启更新

	private boolean isCommitTracsaction = false;
	/**
	 * True from onPause until the next onResume.
	 */
	private boolean mActivityWasDestoryed = false;

	private CustomAlertDialog mCustomAlertDialog;
	private LoadingDialog mLoadingDialog;
	private DownloadDialog mDownloadResourceDialog;
	private DownloadApkDialog mDownloadAppDialog;
	private RepairDialog mRepairDialog;

	/**
	 * Time in milliseconds of the first Back press of a pending pair, or 0 when no press is
	 * pending.
	 */
	private long clickBackTime = 0;

	/**
	 * Created only on API 19 and above, which is why onDestroy checks it for null.
	 */
	private Timer mTimer = null;
	private Handler mHandler = null;
	private Process mProcess = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mContext = this;
		MainApplication.getInstance().addActivity(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮

		DeviceUtil.init(mContext); // 初始化设备信息
		DeviceUtil.initCpuAbi(); // 初始化cpu
		GlobalStatus.sOfficialPath = MainApplication.getInstance().getWritablePath() + "/res/"; // 初始化官方路径

		AppInfo.getInstance().setClientVersion(this); // 初始化当前版本

		DownloadManager.getInstance().setActivity(this); // 设置当前更新版本Activity
		DialogManager.getInstance().setActivity(this); // 设置当前Dialog管理的Activity

		// 判断是否是4.4以上
		int curApiVersion = Build.VERSION.SDK_INT;
		Tools.log("Android Version = " + curApiVersion);

		// On older systems only the exit alert is shown; no fragment manager, timer or version
		// check is set up.
		if (curApiVersion < Build.VERSION_CODES.KITKAT) {
			showAlertDialog(AlertDialogType.EXIT, "本游戏只支持Android 4.4.2以上的版本");
		} else {
			mFragmentManager = getFragmentManager(); // 管理者
			RecentLoginServerList.getInstance().parseXml();
			// 创建Fragment; after a restart from saved state the system has restored it
			if (savedInstanceState == null) {
				createFragments();
			} else {
				mSelectServerFragment = (SelectServerFragment) mFragmentManager.findFragmentById(R.id.content);
			}
			// 创建ping网络状况线程
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					PingUtil.ping();
				}
			};
			// The daemon timer runs PingUtil.ping on its own thread, first at once and then every
			// 3000 ms, until onDestroy cancels it.
			mTimer = new Timer(true);
			mTimer.schedule(task, 0, 3000);

			// The step is set before the dialog so the download flow starts from the client
			// version check.
			DownloadManager.getInstance().setDownloadStep(DownloadStep.CLIENT_VERSION);
			showLoadingDialog("正在检测最新客户端");

		}
	}
	
	/**
	 * The server fragment is added hidden and only becomes visible through changeFragment(1).
	 * onCreate calls this only when there is no saved state; otherwise it takes the restored one.
	 */
	public void createFragments() {
		FragmentTransaction transaction = mFragmentManager.beginTransaction();

		// Adds the fragment only once; if it already exists, an empty transaction is committed.
		if (mSelectServerFragment == null) {
			mSelectServerFragment = new SelectServerFragment();
			transaction.add(R.id.content, mSelectServerFragment);
			transaction.hide(mSelectServerFragment);
		}
		transaction.commit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DeviceUtil.init(mContext);
		// Reapplies the window attributes of the dialog that is showing, since DeviceUtil has just
		// been refreshed for the new configuration.
		resetDialogWindowAttr();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tools.log("MainActivity onResume");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		DeviceUtil.init(mContext);
		DialogManager.getInstance().setActivity(this); // 设置当前Dialog管理的Activity
		mActivityWasDestoryed = false;
		// On a later resume, the check restarts only while the step's ordinal is at or before
		// CLIENT_VERSION; once the flow has moved past that step, resuming leaves it running.
		if (!isFirstResume && DownloadManager.getInstance().getDownloadStep().ordinal() <= DownloadStep.CLIENT_VERSION.ordinal()) {
			DownloadManager.getInstance().setDownloadStep(DownloadStep.CLIENT_VERSION);
			showLoadingDialog("正在检测最新客户端");
		} else {
			isFirstResume = false;
		}
	}

	protected void onPause() {
		super.onPause();
		mActivityWasDestoryed = true;
		// Detached while paused and attached again in onResume.
		DialogManager.getInstance().setActivity(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mSavedInstanceState = outState;
	}

	public Context getContext() {
		return mContext;
	}


	/**
	 * Returns true only on wifi, which also allows downloads. A network type of 0 is handled as no
	 * network, disallows downloads and offers only exit. Any other type leaves sAllowDownload
	 * unchanged and asks through a DOWNLOAD_NEXT alert, so the caller must wait for the user's
	 * answer after getting false.
	 */
	public boolean checkNetType() {
		int curNetType = NetUtil.getNetType(mContext);
		if(curNetType == ConnectivityManager.TYPE_WIFI) {
			GlobalStatus.sAllowDownload = true;
			return true;
		} else if(curNetType == 0) {
			GlobalStatus.sAllowDownload = false;
			showAlertDialog(AlertDialogType.EXIT, "当前无网络，请检查网络设置");
			return false;
		} else {
			showAlertDialog(AlertDialogType.DOWNLOAD_NEXT, "当前非wifi状态，是否继续");
			return false;
		}
	}


	public boolean isWifi() {
		int curNetType = NetUtil.getNetType(mContext);
		if(curNetType == ConnectivityManager.TYPE_WIFI) 
			return true;
		else 
			return false;
	}

	public int getFragmentIndex() {
		return mFragmentIndex;
	}

	/**
	 * Only index 1 shows anything; 0 and 2 just record the index, and other values commit an empty
	 * transaction.
	 */
	public void changeFragment(final int index) {
		runOnUiThread(new Runnable() {
			public void run() {
				FragmentTransaction transaction = mFragmentManager.beginTransaction();
				mFragmentIndex = index;
				switch (index) {
				case 0:
					return;
				case 1:
					if (mSelectServerFragment == null) {
						return;
					}
					transaction.show(mSelectServerFragment);
					break;
				case 2:
					return;
				default:
					// do nothing
					break;
				}
				// State loss is allowed because this can run after onSaveInstanceState. Pending
				// transactions run at once so the fragment is shown before refreshAllLists is
				// called.
				transaction.commitAllowingStateLoss();
				mFragmentManager.executePendingTransactions();
				
				switch (index) {
				case 0:
					break;
				case 1: // SelectServerFragment
					mSelectServerFragment.refreshAllLists();
					break;
				case 2:
					break;
				default:
					// do nothing
					break;
				}
			}
		});
	}

	public void updateMainFramentUI() {
		if (mSelectServerFragment != null) {
			mSelectServerFragment.updateUI();
		}
	}

	private void hideAllFragment(FragmentTransaction transaction) {
		if (mSelectServerFragment != null) {
			transaction.hide(mSelectServerFragment);
		} 
	}
	
	public void showToast(String content) {
		ToastUtil toastUtil = new ToastUtil(mContext);
		toastUtil.setMessage(content);
		toastUtil.show();
	}
	
	/**
	 * Acts only when GlobalStatus.sEnterGame is set. If the file at the SoInfo path is missing,
	 * the stored version and name are reset to "0" and a retry alert shows the SO_NOT_EXIST
	 * ordinal as the error code. Otherwise AppActivity starts with CLEAR_TOP and this activity is
	 * finished through MainApplication.
	 */
	public void enterToGameActivity() {
		if(GlobalStatus.sEnterGame) {
			File f = new File(SoInfo.getInstance().getSoPath());
			if(f == null || !f.exists()) {
				SharedPreference.getInstance().setSoVersion(this, "0");
				SharedPreference.getInstance().setSoName(this, "0");
				String alertContent = "u文件更新失败， "+ "错误码：" + ErrorCode.SO_NOT_EXIST.ordinal();
				showAlertDialog(AlertDialogType.RETRY_DOWNLOAD, alertContent);
			}
			else {
				Intent intent = new Intent(this, AppActivity.class); //执行动作   
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				MainApplication.getInstance().finishActivity(this);
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		Tools.log("MainActivity on destory ");
		if (mTimer != null) {
			mTimer.cancel();
		}

	}

	/**
	 * Reuses one LoadingDialog; the window attributes and the text are applied after show on each
	 * call.
	 */
	public void showLoadingDialog(final String title) {
		runOnUiThread(new Runnable() {
			public void run() {
				hideAllDialog();

				if (mLoadingDialog == null) {
					mLoadingDialog = new LoadingDialog(mContext);
				}
				// This runs on the UI thread, so the hideAllDialog call above has already run
				// inline, and this dialog is not hidden again straight after being shown.
				mLoadingDialog.show();
				mLoadingDialog.setDialogWindowAttr();
				mLoadingDialog.setExplain(title);
			}
		});
	}

	public void showDownloadResourceDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				hideAllDialog();

				if (mDownloadResourceDialog == null) {
					mDownloadResourceDialog = new DownloadDialog(mContext);
				}
				mDownloadResourceDialog.show();
				mDownloadResourceDialog.setDialogWindowAttr();
			}
		});
	}

	/**
	 * Updates are dropped while the dialog is hidden or not yet created; the arguments go to
	 * DownloadDialog.update unchanged.
	 */
	public void updateDownloadResourceDialog(final String title1, final String title2, final int value1, final String title3, final String title4, final int value2) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mDownloadResourceDialog != null) {
					if(mDownloadResourceDialog.isShowing())
						mDownloadResourceDialog.update(title1, title2, value1, title3, title4, value2);
				}
			}
		});
	}

	public void showDownloadAppDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				hideAllDialog();

				if (mDownloadAppDialog == null) {
					mDownloadAppDialog = new DownloadApkDialog(mContext);
				}
				mDownloadAppDialog.show();
				mDownloadAppDialog.setDialogWindowAttr();
			}
		});

	}

	/**
	 * Unlike the resource update, this also sets progress while the dialog is hidden.
	 */
	public void updateDownloadAppDialog(final int value) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mDownloadAppDialog != null) {
					mDownloadAppDialog.setProcess(value);
				}
			}
		});
	}

	/**
	 * Only RETRY_DOWNLOAD, EXIT and NULL set button labels; any other type keeps the labels from
	 * the reused dialog's previous call.
	 */
	public void showAlertDialog(final AlertDialogType alertType, final String content) {
		runOnUiThread(new Runnable() {
			public void run() {
				hideAllDialog();
				
				if (mCustomAlertDialog == null) {
					mCustomAlertDialog = new CustomAlertDialog(mContext);
				}
				mCustomAlertDialog.show();
				mCustomAlertDialog.setDialogWindowAttr();
				mCustomAlertDialog.setAlertType(alertType);
				mCustomAlertDialog.setContent(content);
				if (alertType == AlertDialogType.RETRY_DOWNLOAD) {
					mCustomAlertDialog.setOkAndCancelBtnText("重试", "退出");
				} else if (alertType == AlertDialogType.EXIT) {
					mCustomAlertDialog.setOkAndCancelBtnText("确认", "退出");
				} else if (alertType == AlertDialogType.NULL) {
					mCustomAlertDialog.setOkAndCancelBtnText("确认", "取消");
				}

			}
		});

	}

	public void showRepairResourcesDilaog() {
		runOnUiThread(new Runnable() {
			public void run() {
				hideAllDialog();

			}
		});

	}

	/**
	 * Takes one of the Constants.DIALOG_ codes; other values are ignored.
	 */
	public void hideDialog(final int dialogType) {
		// Hiding keeps each instance for reuse by the show methods; only destoryAllDialog
		// dismisses and releases them.
		runOnUiThread(new Runnable() {
			public void run() {
				switch (dialogType) {
				case Constants.DIALOG_ALERT:
					if (mCustomAlertDialog != null) {
						mCustomAlertDialog.hide();
					}
					break;
				case Constants.DIALOG_LOADING:
					if (mLoadingDialog != null) {
						mLoadingDialog.hide();
					}
					break;
				case Constants.DIALOG_DOWNLOAD_RES:
					if (mDownloadResourceDialog != null) {
						mDownloadResourceDialog.hide();
					}
					break;
				case Constants.DIALOG_DOWNLOAD_APP:
					if (mDownloadAppDialog != null) {
						mDownloadAppDialog.hide();
					}
					break;
				case Constants.DIALOG_REPAIR:
					if (mRepairDialog != null) {
						mRepairDialog.hide();
					}
					break;
				default:
					// do nothing
					break;
				}
			}
		});
	}

	/**
	 * Each hideDialog call runs at once on the UI thread, so all five dialogs are hidden before
	 * this runnable returns.
	 */
	public void hideAllDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				hideDialog(Constants.DIALOG_ALERT);
				hideDialog(Constants.DIALOG_LOADING);
				hideDialog(Constants.DIALOG_DOWNLOAD_RES);
				hideDialog(Constants.DIALOG_DOWNLOAD_APP);
				hideDialog(Constants.DIALOG_REPAIR);
			}
		});
	}

	/**
	 * Dismisses and nulls every dialog, so the next show call builds a fresh instance. Unlike the
	 * methods above, this runs on the caller's thread.
	 */
	public void destoryAllDialog() {

		if (mCustomAlertDialog != null) {
			mCustomAlertDialog.dismiss();
			mCustomAlertDialog = null;
		}
		
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}

		if (mDownloadResourceDialog != null) {
			mDownloadResourceDialog.dismiss();
			mDownloadResourceDialog = null;
		}

		if (mDownloadAppDialog != null) {
			mDownloadAppDialog.dismiss();
			mDownloadAppDialog = null;
		}

		if (mRepairDialog != null) {
			mRepairDialog.dismiss();
			mRepairDialog = null;
		}
	}

	/**
	 * Only the first showing dialog is refreshed, checked in this order: app download, alert,
	 * resource download, loading, then repair.
	 */
	public void resetDialogWindowAttr() {
		if (mDownloadAppDialog != null && mDownloadAppDialog.isShowing()) {
			mDownloadAppDialog.setDialogWindowAttr();
		} else if (mCustomAlertDialog != null && mCustomAlertDialog.isShowing()) {
			mCustomAlertDialog.setDialogWindowAttr();
		} else if (mDownloadResourceDialog != null && mDownloadResourceDialog.isShowing()) {
			mDownloadResourceDialog.setDialogWindowAttr();
		} else if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.setDialogWindowAttr();
		} else if (mRepairDialog != null && mRepairDialog.isShowing()) {
			mRepairDialog.setDialogWindowAttr();
		}
	}

	/**
	 * With no press pending, a press at 10000 ms records the time and shows a toast. A second
	 * press at 11500 ms (gap 1500) exits. A press at 13000 ms (gap 3000) resets the time and
	 * counts as a new first press. A gap of exactly 2000 ms only clears the pending press.
	 */
	public void onBackPressed() {
		
		long curTime = System.currentTimeMillis(); //获取当前系统时间   
	    if ((curTime-clickBackTime) > 2000 ) {//超过两秒则重新计时   
	    	clickBackTime=0;  
	    } 
	    if (clickBackTime == 0 ) {//第一次按下返回键不退出   
	    	clickBackTime = curTime;  //记录第一次按下的时间   
	        showToast("再点一次退出游戏");  
	    } else if ((curTime-clickBackTime) < 2000){//两次点击间隔小于两秒退出应用   
	    	MainApplication.getInstance().exitApp();
	    } else {
	        clickBackTime=0;
	    }
	    Tools.log("按下了back键   onBackPressed()");
		
	}
	
	/**
	 * Any touch down on the activity resets the fragment's click count and click time before
	 * normal handling.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if(mSelectServerFragment != null) {
				mSelectServerFragment.setClickCount(0);
				mSelectServerFragment.setClickTime(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
