/*
 * Runs in the background to keep new content current and to open a chosen content item. A start
 * intent without extras starts two timers: mTimer calls CMGetNewContent.Update at once and then
 * every hour, and mTimer2 reads the item count every 15 seconds. A start intent whose extras carry
 * an index looks up that item's type in CMGetNewContent, builds the matching fragment and opens it
 * in DetailActivity through CMGlobal. onDestroy cancels both timers and the notification whose id
 * is the app_name resource id.
 */
package com.soldenor.mlplayer;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.soldenor.mlplayer.business.CMGetNewContent;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TExerciseListItem;
import com.soldenor.mlplayer.business.TSurveyListItem;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.zyhy.R;

import java.util.Timer;
import java.util.TimerTask;

public class CMBackService extends Service {
	public final static String cIndex = "index";
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms, so Update runs once an hour.
	 */
	private static final long UPDATE_INTERVAL = (1000 * 60 * 60);
	private static final long SHOW_INTERVAL = (1000 * 15 );//15 seconds
	public final static String cExtra = "CMGetNewContent";
    /**
     * Both timers are created with the service, cancelled and nulled in onDestroy.
     */
    private Timer mTimer = new Timer();
    private Timer mTimer2 = new Timer();
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void onStart(Intent intent, int startId)
	{
		HandleCommand( intent );
	}

	public void onDestroy()
	{
		if ( mTimer != null ){
			mTimer.cancel();
			mTimer = null;
		}
		if ( mTimer2 != null ){
			mTimer2.cancel();
			mTimer2 = null;
		}
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The notification id is the integer resource id of R.string.app_name, so only the
		// notification posted under that id is removed.
		nm.cancel( R.string.app_name);
		super.onDestroy();
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		HandleCommand( intent );
		// With START_STICKY the system may restart the service with a null intent, which
		// HandleCommand ignores.
		return START_STICKY ;
	}

	void HandleCommand( Intent intent )
	{
		if ( intent == null )
			return;
		// Extras decide the mode: none schedules the timers, any extras open the item at "index".
		Bundle  bd =  intent.getExtras();
		if ( bd == null ){
			mTimer.scheduleAtFixedRate(new TimerTask(){
				@Override
				public void run() {
					CMGetNewContent.GetInstance().Update();
				}
			 },0,UPDATE_INTERVAL);
			 mTimer2.scheduleAtFixedRate(new TimerTask(){
				 int i = -1;
				@Override
				public void run() {
					int count = CMGetNewContent.GetInstance().GetItemCount();
					String test = String.valueOf(count);
					if ( count > 0 ){
						if ( i < count - 1 )
							i = i + 1;
						else
							i = 0;
					}
				}
			 },0,SHOW_INTERVAL);
		}else{
			// getInt gives 0 when the "index" key is absent.
			int index = bd.getInt(cIndex);
			CMGetNewContent cntent = CMGetNewContent.GetInstance();
			// Type 1 or 2 opens a browser item, 3 an exam, 4 an exercise, 5 a survey; any other
			// value does nothing.
			int nIndex = cntent.GetItemType( index );
			if ( nIndex == 1 || nIndex == 2 ){
				TBrowserItem item = new TBrowserItem();
				if ( cntent.GetBrowserItem(index, item) )
					CMGlobal.getInstance().NavgateItem( this, item, -1);
			}else if ( nIndex == 3 ){
				TExamListItem item = new TExamListItem();
				if ( cntent.GetExamItem(index, item )){
					// The mode passed to the fragment depends on progress: 3 of 10 done gives 4,
					// 10 of 10 gives 5.
					int nType = 4;
					if ( item.GetCurrNumber() < item.GetTotalNumber() )
						nType = 4;
					else
						nType = 5;
					CMExamExerciseFragment frag = CMExamExerciseFragment.newInstance(nType, item.GetID(), item.GetTitle(), 0, 0);
					PushFragmentToDetails( frag );
				}
			}else if ( nIndex == 4 ){
				TExerciseListItem item = new TExerciseListItem();
				if ( cntent.GetExerciseItem(index, item )){
					CMExamExerciseFragment frag = CMExamExerciseFragment.newInstance(1, item.GetID(), item.GetTitle(), 0, 0);
					PushFragmentToDetails( frag );
				}
			}else if ( nIndex == 5 ){
				TSurveyListItem item = new TSurveyListItem();
				if ( cntent.GetSurveyItem(index, item )){
					CMSurveyFragment frag = CMSurveyFragment.newInstance( item.GetID(), item.GetTitle());
					PushFragmentToDetails( frag );
				}
			}
		}
	}
	/**
	 * Hands the fragment over through the shared CMGlobal.mDetailFragment field, not through the
	 * intent; the intent only carries its hashCode as "hash".
	 */
	public void PushFragmentToDetails( BaseFragment frag )
	{
		Intent in = new Intent();
		in.setClass(this,DetailActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		in.putExtra("hash", frag.hashCode());
		// Set before startActivity so the field already holds this fragment when DetailActivity
		// starts.
		CMGlobal.getInstance().mDetailFragment = frag ;
		startActivity(in);
	}
}
