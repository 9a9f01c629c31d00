/*
 * Runs a three-column server picker: recent logins on the left, server groups in the center and
 * the servers of the chosen group on the right, all filled from the OEMServerList and
 * RecentLoginServerList singletons. Choosing a row writes the server ID, name, resource type,
 * group name and group app ID into static GlobalStatus fields, then asks DataManager and
 * DownloadManager to follow the new server. Each selection clears the highlight in the other
 * columns, so one choice shows at a time. The start button reads GlobalStatus.sServerID and opens
 * the download dialog through MainActivity. Public methods need onAttach and onCreateView to have
 * run first, because the activity, views and adapters are set there.
 */
package com.zalvidor.shentu.yqwb.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvidor.shentu.yqwb.R;
import com.zalvidor.shentu.yqwb.constants.Constants;
import com.zalvidor.shentu.yqwb.constants.GlobalStatus;
import com.zalvidor.shentu.yqwb.constants.Language_zh;
import com.zalvidor.shentu.yqwb.db.AppInfo;
import com.zalvidor.shentu.yqwb.db.OEMServerList;
import com.zalvidor.shentu.yqwb.db.RecentLoginServerList;
import com.zalvidor.shentu.yqwb.db.SharedPreference;
import com.zalvidor.shentu.yqwb.db.SoInfo;
import com.zalvidor.shentu.yqwb.manager.DataManager;
import com.zalvidor.shentu.yqwb.manager.DownloadManager;
import com.zalvidor.shentu.yqwb.model.Server;
import com.zalvidor.shentu.yqwb.model.ServerGroup;
import com.zalvidor.shentu.yqwb.ui.activity.MainActivity;
import com.zalvidor.shentu.yqwb.ui.adapter.AgentListAdapter;
import com.zalvidor.shentu.yqwb.ui.adapter.LoginListAdapter;
import com.zalvidor.shentu.yqwb.ui.adapter.ServerListAdapter;
import com.zalvidor.shentu.yqwb.util.DeviceUtil;
import com.zalvidor.shentu.yqwb.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectServerFragment extends Fragment implements View.OnClickListener {
	private MainActivity mMainActivity;
	private View mView;
	private ListView mServerListView;
	private TextView mTextTipSelectAgent;
	private Button mBtnStartGame;
	private LoginListAdapter mLoginListAdapter;
	private AgentListAdapter mAgentListAdapter;
	private ServerListAdapter mServerListAdapter;
	
	/**
	 * Index into OEMServerList's groups; refreshServerList and selectServer read it to find the
	 * servers shown on the right.
	 */
	private int mSelectServerGroupIndex = 0;
	/**
	 * Counts quick consecutive taps on the first group row; with lastClickTime it drives the
	 * test-server toggle.
	 */
	private int clickCount = 0;
	private long lastClickTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_select_server, container, false);

		initView();
		
		return mView;
	}
	
	private void initView()
	{
		mBtnStartGame = mView.findViewById(R.id.BtnStartGame2);
		mBtnStartGame.setOnClickListener(this);
		
		// A View holds one click listener, so this one replaces the fragment set just above and
		// start-game taps go to clickStartGameBtn.
		mBtnStartGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickStartGameBtn();
			}
		});
		
		mTextTipSelectAgent = mView.findViewById(R.id.TextTipSelectAgent);
		
		// show app version info
		TextView TextVersionCode = mView.findViewById(R.id.LabelVersionCode);
		TextVersionCode.setText("App v" + AppInfo.getInstance().getVersionName());

		TextView TextSoVersion = mView.findViewById(R.id.LabelSoVersion);
		// mMainActivity is already set here because onAttach runs before onCreateView.
		String soName = SharedPreference.getInstance().getSoName(mMainActivity);
		// A stored value of "0" falls back to the name SoInfo reports.
		if(soName.equals("0"))
			soName = SoInfo.getInstance().getName();
		TextSoVersion.setText("Nav v" + soName);
		
		RelativeLayout leftRelative = mView.findViewById(R.id.InnerLeftRelative);
		// Each column is sized as a share of the screen width; the three shares add up to 0.89 of
		// it.
		setVisibleSize(leftRelative, 0.23, "left");
		
		RelativeLayout centerRelative = mView.findViewById(R.id.InnerCenterRelative);
		setVisibleSize(centerRelative, 0.30, "center");
		
		RelativeLayout rightRelative = mView.findViewById(R.id.InnerRightRelative);
		setVisibleSize(rightRelative, 0.36, "right");

		
		// 最近登录
		ListView ListViewLeft = mView.findViewById(R.id.ListViewLeft);
		mLoginListAdapter = new LoginListAdapter(getActivity());
		ListViewLeft.setAdapter(mLoginListAdapter);
		mLoginListAdapter.clear();
				
		// 列表OnItemClick
		ListViewLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectRecentloginServer(position);
			}
		});
		
		// 渠道
		final ListView ListViewCenter = mView.findViewById(R.id.ListViewCenter);
		mAgentListAdapter = new AgentListAdapter(getActivity());
		ListViewCenter.setAdapter(mAgentListAdapter);
		
		ListViewCenter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	// Row 0 also counts fast repeated taps. Every tap selects the group; one within
	        	// 1000 ms of the previous counted one (or the first, when lastClickTime is 0) adds
	        	// one to the count, and a slower tap starts the count again from itself.
	        	if(position == 0)
	        	{// 连续点击，可以切换测试服务器
	        		long curTime = System.currentTimeMillis();
	        		if((curTime - lastClickTime) >= 1000 && (lastClickTime != 0))
	        		{
	        			lastClickTime = 0;
	        			clickCount = 0;
	        		}
	        		clickCount++;
	        		lastClickTime = curTime;
	        		selectServerGroup(position);
	        		Tools.log("count = " + clickCount);
	        		
	        		// Four counted taps toggle the test-server flag. Taps at T, T+400, T+900 and
	        		// T+1500 ms are each under 1000 ms apart, so they count 1 to 4 and flip the
	        		// flag; the counter is then reset and the group list rebuilt so the change
	        		// shows.
	        		if(clickCount == 4)
	        		{
	        			lastClickTime = 0;
	        			clickCount = 0;
	        			
	        			// 切换测试服务器
	        			boolean showTestServer = OEMServerList.getInstance().getShowTestSerever();
	        			OEMServerList.getInstance().setShowTestSerever(!showTestServer);
	        			refreshServerGroupList();
	        			// Selecting group 0 again loads servers from the rebuilt group list rather
	        			// than the old one.
	        			selectServerGroup(0);
	        		}
	        	}
	        	else
	        	{
	        		// A tap on any other row resets the counter, so only back-to-back taps on row
	        		// 0 reach four.
	        		lastClickTime = 0;
        			clickCount = 0;
	        		selectServerGroup(position);
	        	}
			}
		});
		
		// 游戏区服
		mServerListView = mView.findViewById(R.id.ListViewRight);
		mServerListAdapter = new ServerListAdapter(getActivity());
		mServerListView.setAdapter(mServerListAdapter);
		
		// 列表OnItemClick
		mServerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectServer(position);
			}
		});
	}
	
	/**
	 * Sets the view width to the screen pixel width times scale, cut down to an int: 1920 × 0.23 =
	 * 441.6 gives 441. When DeviceUtil.sPixelWidth is 0 the width from the layout file is kept.
	 */
	private void setVisibleSize(View v, double scale, String tip)
	{
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        
        if(DeviceUtil.sPixelWidth != 0)
        {
            double width = DeviceUtil.sPixelWidth * scale;
            params.width = (int) width;
        	v.setLayoutParams(params);
        }
	}
	
	/**
	 * Sets the native library label the same way initView does, so it can be refreshed after the
	 * stored name changes.
	 */
	public void updateUI()
	{
		TextView TextSoVersion = mView.findViewById(R.id.LabelSoVersion);
		String soName = SharedPreference.getInstance().getSoName(mMainActivity);
		if(soName.equals("0"))
			soName = SoInfo.getInstance().getName();
		TextSoVersion.setText("Nav v" + soName);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mMainActivity = (MainActivity) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "13 must implement OnHeadlineSelectedListener");
		}
	}
	
	public void notifyServerListDataChanged() {
		mServerListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds every column in order: server ID reset, servers and groups cleared, groups
	 * reloaded, servers for the current group index reloaded, recent logins reloaded. Then it
	 * picks the first recent login when one exists, or else group 0, so the screen always ends
	 * with a selection.
	 */
	public void refreshAllLists(){
		GlobalStatus.sServerID = 0;
		
		clearServerListView();
		mAgentListAdapter.clear();
		
		refreshServerGroupList();
		refreshServerList();
		
		this.refreshRecentLoginList();
		mLoginListAdapter.setSelectItem(-1);
		mLoginListAdapter.notifyDataSetChanged();
		if( RecentLoginServerList.getInstance().hasRecentAgent() )
		{
			selectRecentloginServer(0);
		}
		else
		{
			selectServerGroup(0);
		}
	}
	
	public void refreshRecentLoginList(){
		ArrayList<Map<String, String>> loginList = RecentLoginServerList.getInstance().getArrayList();
		// Rebuilt from the stored list each time, so a second refresh adds no duplicates.
		mLoginListAdapter.clear();
		
		if(loginList != null)
		{
			for(int i = 0; i < loginList.size(); ++i)
			{
				// Each row's title comes from the "ServerName" key of the stored map.
				String title = loginList.get(i).get("ServerName");
				
				mLoginListAdapter.addTitle(title);
			}
			mLoginListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The global fields are cleared before the range check, so an index past the end leaves no
	 * server chosen and the highlights unchanged. Integer.parseInt throws NumberFormatException
	 * when "ServerID" is missing or not a number.
	 */
	public void selectRecentloginServer(int index)
	{
		ArrayList<Map<String, String>> loginList = RecentLoginServerList.getInstance().getArrayList();
		if(loginList != null){
			GlobalStatus.sServerID = 0;
			GlobalStatus.sResourceType = "";
			GlobalStatus.sServerName = "";
			GlobalStatus.sGroupAppID = "";
			GlobalStatus.sGroupName = "";
			
			if(index < loginList.size())
			{
				GlobalStatus.sServerID = Integer.parseInt(loginList.get(index).get("ServerID")) ;
				
				GlobalStatus.sResourceType = loginList.get(index).get("Res");
				GlobalStatus.sServerName = loginList.get(index).get("ServerName");
				GlobalStatus.sGroupAppID = loginList.get(index).get("AppID");
				GlobalStatus.sGroupName = loginList.get(index).get("GroupName");
				
				// These run only after the global fields are filled from the stored entry.
				DataManager.getInstance().initResourcePath();
				DownloadManager.getInstance().changeServerID();
				
				mLoginListAdapter.setSelectItem(index);
				mLoginListAdapter.notifyDataSetChanged();
				
				// The server and group highlights are cleared so only the recent-login row appears
				// selected.
				mServerListAdapter.setSelectItem(-1);
				mServerListAdapter.notifyDataSetChanged();
				
				mAgentListAdapter.setSelectItem(-1);
				mAgentListAdapter.notifyDataSetChanged();
			}
			
		}
	}
	
	/**
	 * Runs when selectIndex is no greater than the group adapter's count. The server list is
	 * cleared and the group index stored before refreshServerList reads it. selectServer(0) then
	 * runs even when the group is empty; in that case sServerID stays 0 and the start button shows
	 * the toast.
	 */
	public void selectServerGroup(int selectIndex) {
		if(mAgentListAdapter.getCount() >= selectIndex)
		{
			mTextTipSelectAgent.setVisibility(View.INVISIBLE);
			mBtnStartGame.setVisibility(View.VISIBLE);

			mAgentListAdapter.setSelectItem(selectIndex);
			mAgentListAdapter.notifyDataSetInvalidated();
			
			clearServerListView();
			GlobalStatus.sServerID = 0;
			GlobalStatus.sGameID = "";
			GlobalStatus.sGroupAppID = "";
			mSelectServerGroupIndex = selectIndex;
			
			// Group name and app ID are taken from the group itself, so they are set even when the
			// group has no servers.
			ArrayList<ServerGroup> serverGroups = OEMServerList.getInstance().getServerGroups();
			if(serverGroups != null)
			{
				if(serverGroups.size() > selectIndex )
				{
					ServerGroup sGroup = serverGroups.get(selectIndex);
					if(sGroup != null)
					{
						GlobalStatus.sGroupName = sGroup.getName();
						GlobalStatus.sGroupAppID = sGroup.getAppID();
					}
				}
			}
			
			refreshServerList();
			selectServer(0);
		}
	}
	
	public void refreshServerGroupList(){
		if(mAgentListAdapter != null)
		{
			mAgentListAdapter.clear();

			ArrayList<ServerGroup> serverGroups = OEMServerList.getInstance().getServerGroups();
			if(serverGroups != null)
			{
				for(int i = 0; i < serverGroups.size(); ++i)
				{
					ServerGroup sGroup = serverGroups.get(i);
					if(sGroup != null)
					{
						mAgentListAdapter.addTitle(sGroup.getName());
					}
				}
				mAgentListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * sServerID is reset first, so a null list or an index past its end leaves no server chosen
	 * while the highlights still move. A null entry returns early, before the resource path or any
	 * highlight is touched.
	 */
	public void selectServer(int serverIndex) {
		mBtnStartGame.setVisibility(View.VISIBLE);
		mTextTipSelectAgent.setVisibility(View.INVISIBLE);
		
		GlobalStatus.sServerID = 0;
        List<Server> ss = OEMServerList.getInstance().getSereverListByGroupIndex(mSelectServerGroupIndex);
        if(ss != null)
        {
			if(ss.size() > serverIndex )
			{
		        Server server = ss.get(serverIndex);
		        if(server == null)
		        {
		        	return;
		        }
				GlobalStatus.sServerID = server.getAreaId();
				GlobalStatus.sResourceType = server.getResType();
				GlobalStatus.sServerName = server.getName();
				
				// The group is looked up by the server's own group ID, not by the selected row
				// index.
				ServerGroup serverGroup = OEMServerList.getInstance().getServerGroupByID(server.getGroupId());
				if(serverGroup != null)
				{
					GlobalStatus.sGroupName = serverGroup.getName();
					GlobalStatus.sGroupAppID = serverGroup.getAppID();
				}
			}
		}
        
		// A stored index of -1 is shown as group 0 in the center list.
		if(mSelectServerGroupIndex == -1){
			mSelectServerGroupIndex = 0;
		}
		mAgentListAdapter.setSelectItem(mSelectServerGroupIndex);
		mAgentListAdapter.notifyDataSetInvalidated();
		
		DataManager.getInstance().initResourcePath();
		DownloadManager.getInstance().changeServerID();
		
		mServerListAdapter.setSelectItem(serverIndex);
		mServerListAdapter.notifyDataSetChanged();
		
		mLoginListAdapter.setSelectItem(-1);
		mLoginListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * When the current group has servers, the first one is selected right after the list is
	 * filled, which updates GlobalStatus the same way a tap would.
	 */
	public void refreshServerList(){
		if(mServerListAdapter != null)
		{
			mServerListAdapter.clear();

			List<Server> servers = OEMServerList.getInstance().getSereverListByGroupIndex(mSelectServerGroupIndex);
			if(servers != null)
			{
				for(int j = 0; j < servers.size(); ++j)
				{
					mServerListAdapter.addTitle(servers.get(j).getName());
				}
				notifyServerListDataChanged();
				
				if(servers.size() > 0)
				{
					selectServer(0);
				}
			}
			else
			{
				Tools.log("servers = null");
			}
		}
	}

	/**
	 * Hides the start button and shows the select-group tip until selectServer shows the button
	 * again.
	 */
	public void clearServerListView(){
		mTextTipSelectAgent.setVisibility(View.VISIBLE);
		mBtnStartGame.setVisibility(View.INVISIBLE);

		mServerListAdapter.clear();
		notifyServerListDataChanged();
	}
	
	public void clearAgentGroupListView(){
		mLoginListAdapter.clear();
		mLoginListAdapter.notifyDataSetChanged();
	}
	
	public void clearAgentListView(){
		mAgentListAdapter.clear();
		mAgentListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The three repair and enter flags are set before the server check, so they change even when
	 * only the toast appears. With a server chosen, the download step is set to UPDATEINFO before
	 * the dialog opens at zero progress, and the button stays hidden while it shows.
	 */
	public void clickStartGameBtn()
	{
		GlobalStatus.sCompleteRepair = false;
		GlobalStatus.sQuickRepair = false;
		GlobalStatus.sEnterGame = true;
		
		if (GlobalStatus.sServerID == 0) {
			mMainActivity.showToast("请先选择一个游戏版本");
		} else {
			mBtnStartGame.setVisibility(View.INVISIBLE);
			DownloadManager.getInstance().setDownloadStep(Constants.DownloadStep.UPDATEINFO);           
			mMainActivity.showDownloadResourceDialog();
			mMainActivity.updateDownloadResourceDialog("正在下载版本文件", "进度：", 0, Language_zh.DOWNLOAD_OFFICIAL_FULL, "进度：", 0);
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Tools.log("select fragment onDestroy");
		
		// Clears all three adapters' rows when the fragment is destroyed.
		mLoginListAdapter.clear();
		mServerListAdapter.clear();
		mAgentListAdapter.clear();
	}


	/**
	 * Lets outside code set the tap timer; 0 makes the next row-0 tap count as the first.
	 */
	public void setClickTime(long clickTime)
	{
		lastClickTime = clickTime;
	}
	
	/**
	 * Lets outside code set the tap count, for example to 0 to start the four-tap sequence over.
	 */
	public void setClickCount(int clickCount)
	{
		this.clickCount = clickCount;
	}
}
