/*
 * Builds the main screen: four service buttons are hidden, and the start and server buttons, the
 * app and library version labels and the last-used server label are wired up. onAttach must store
 * the hosting MainActivity before onCreateView runs, because initView and the click handlers call
 * into it. Pressing start copies the recent login entry into the static GlobalStatus fields,
 * rebuilds the resource path in DataManager and sets up ResourceDownloader before asking the
 * activity to show the download dialog.
 */
package com.zalvidor.shentu.yqwb.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvidor.shentu.yqwb.R;
import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.constants.Language_zh;
import com.zalvidor.shentu.yqwb.db.AppInfo;
import com.zalvidor.shentu.yqwb.db.RecentLoginAgentList;
import com.zalvidor.shentu.yqwb.db.SharedPreference;
import com.zalvidor.shentu.yqwb.db.SoInfo;
import com.zalvidor.shentu.yqwb.downloader.ResourceDownloader;
import com.zalvidor.shentu.yqwb.manager.DataManager;
import com.zalvidor.shentu.yqwb.ui.activity.MainActivity;
import com.zalvidor.shentu.yqwb.util.Tools;

public class MainFragment extends Fragment implements View.OnClickListener{
	/**
	 * Inflated root view; set in onCreateView, so updateUI only works after that.
	 */
	private View mView;
	private MainActivity mMainActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_main, container, false);
		initView();
		return mView;
	}
	
	private void initView(){
		Button websiteBtn = mView.findViewById(R.id.BtnOfficialWebsite);
		// INVISIBLE keeps the button's space in the layout, unlike GONE, so the layout around it
		// does not shift.
		websiteBtn.setVisibility(View.INVISIBLE);
		websiteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		Button paymentBtn = mView.findViewById(R.id.BtnPayment);
		paymentBtn.setVisibility(View.INVISIBLE);
		paymentBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		Button repairBtn = mView.findViewById(R.id.BtnRepairResource);
		repairBtn.setVisibility(View.INVISIBLE);
		repairBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
			}
		});
		
		Button contactUsBtn = mView.findViewById(R.id.BtnContactUs);
		contactUsBtn.setVisibility(View.INVISIBLE);
		contactUsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		Button mBtnStartGame = mView.findViewById(R.id.BtnStartGame);
		mBtnStartGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickStartGameBtn(true);
			}
		});
		
		ImageButton selectServerBtn = mView.findViewById(R.id.ImageBtnServer);
		selectServerBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// switch to the server selection fragment
				mMainActivity.changeFragment(1);
			}
			
		});
		
		TextView TextVersionCode = mView.findViewById(R.id.LabelVersionCode);
		TextVersionCode.setText("App v" + AppInfo.getInstance().getVersionName());
		
		TextView TextSoVersion = mView.findViewById(R.id.LabelSoVersion);
		// The label shows the stored library name unless that stored value equals "0", in which
		// case it uses the name from SoInfo instead.
		String soName = SharedPreference.getInstance().getSoName(mMainActivity);
		if(soName.equals("0")){
			soName = SoInfo.getInstance().getName();
		}
		TextSoVersion.setText("Nav v"+  soName);
		
		TextView TextLatestServer = mView.findViewById(R.id.LabelCurServer);
		TextLatestServer.setText("请点击先选择一个服务器");
		//user has login before we will show the recent used server for user
		if(RecentLoginAgentList.getInstance().hasRecentAgent()){
			String agentName = RecentLoginAgentList.getInstance().getLatestGroupName();
			String serverName = RecentLoginAgentList.getInstance().getLatestSeverName();	
			TextLatestServer.setText(agentName + "  " + serverName);
		}	
	}
	
	/**
	 * Refreshes only the library version label, using the same "0" fallback as initView.
	 */
	public void updateUI(){
		TextView TextSoVersion = mView.findViewById(R.id.LabelSoVersion);
		
		String soName = SharedPreference.getInstance().getSoName(mMainActivity);
		if(soName.equals("0")){
			soName = SoInfo.getInstance().getName();
		}
		TextSoVersion.setText("Nav v"+ soName );
	}
	
	/**
	 * The flag is written to GlobalStatus before the recent-agent check, so it changes even when
	 * no server has been chosen and only the toast is shown.
	 */
	public void clickStartGameBtn(boolean directEnterGame){
		GlobalStatus.sEnterGame = directEnterGame;
		//user has chosen a server before
		if(RecentLoginAgentList.getInstance().hasRecentAgent()){
			GlobalStatus.sGroupDir = RecentLoginAgentList.getInstance().getLatestGroupDir();
			// The server ID is stored as a string, so "12" becomes 12; a value that is not a
			// decimal integer makes parseInt throw NumberFormatException.
			GlobalStatus.sServerID = Integer.parseInt(RecentLoginAgentList.getInstance().getLatestServerID());
			GlobalStatus.sResourceType = RecentLoginAgentList.getInstance().getLatestResType();
			// The resource path is rebuilt only after the group directory, server ID and resource
			// type above are set, since those are the GlobalStatus values just written.
			DataManager.getInstance().initResourcePath();
			ResourceDownloader.getInstance().setContinueDownloadUpdateInfo(true);
			ResourceDownloader.getInstance().setDownloadStep(5);
			ResourceDownloader.getInstance().changeServerID();
			
			mMainActivity.showDownloadResourceDialog();
			// Both progress values start at 0 when the dialog opens.
			mMainActivity.updateDownloadResourceDialog(
					"正在下载版本文件", "进度：", 0, 
					Language_zh.DOWNLOAD_OFFICIAL_FULL, "进度：", 
					0);
		}else{
			mMainActivity.showToast("请先选择一个游戏版本");
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Android calls onAttach before onCreate and onCreateView, which is what makes
			// mMainActivity usable in initView.
			mMainActivity = (MainActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "13 must implement OnHeadlineSelectedListener");
		}
	}
	
	public void openWebSite(String url){
		// A null or empty URL does nothing; any other string is parsed and opened with an
		// ACTION_VIEW intent.
		if(url == null || url.equals("") || url.isEmpty()){
			
		}else{
			Tools.log("url = " + url);
			Uri uri = Uri.parse(url);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}
	
	@Override
	public void onDestroy() {	
		super.onDestroy();
		Tools.log("destory main fragment");
	}

	@Override
	public void onClick(View v) {
	}
}
