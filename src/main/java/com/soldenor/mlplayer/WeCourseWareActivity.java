/*
 * Asks the user to confirm sharing login information back to the activity that started this
 * screen. When launched with the iskicked extra, it first logs out and clears the stored session
 * id. Each time the screen resumes, the message and button text are switched on whether a session
 * id is present. Confirming either starts a login flow or returns a map from CMGlobal under
 * "message". Back returns the same result code with no data.
 */
package com.soldenor.mlplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.zyhy.R;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class WeCourseWareActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Both the confirm path and the back path return this code; only the presence of result data
	 * tells them apart.
	 */
	private final int RESPONSE_WE_AUTHORIZATION = 3;
	private final int REQUEST_LOGIN = 4;
	private TextView messageView;
	private Button confirm;
	private boolean isKicked = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.we_course);
		setTitle(getString(R.string.we_author_title));
		// Reads the extra before the logout below, so a kicked user always reaches this screen
		// with an empty session id.
		isKicked = getIntent().getBooleanExtra("iskicked", false);
		if (isKicked) {
			CMSettings.GetInstance().LogoutWithClearSid();
		}
		this.messageView = (TextView) findViewById(R.id.message);
		this.confirm = (Button) findViewById(R.id.confirm);
		this.confirm.setOnClickListener(this);


	}

	public void changeInfo(final boolean emptySid) {
		// With no session id the button becomes a login button and a message is shown; otherwise
		// the message is hidden but still takes up its space.
		if (emptySid) {
			this.messageView.setText(R.string.we_logout);
			this.messageView.setVisibility(View.VISIBLE);
			this.confirm.setText(R.string.login);
		} else {
			this.messageView.setVisibility(View.INVISIBLE);
			this.confirm.setText(R.string.we_author_ok);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so returning from the login screen updates the button.
		changeInfo(TextUtils.isEmpty(CMSettings.GetInstance().GetSID()));
	}

	public void startLogin(final Context context) {
		ActivityManager mAm = (ActivityManager) context
				.getSystemService(ACTIVITY_SERVICE);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("we_login", true);
		// Looks for a task whose base activity belongs to this package; the first match decides
		// what is launched.
		List<ActivityManager.RunningTaskInfo> taskList = mAm.getRunningTasks(100);

		// reuse the app's own running task if there is one, otherwise open the login screen
		for (ActivityManager.RunningTaskInfo rti : taskList) {
			if (rti.baseActivity.getPackageName().equalsIgnoreCase(getPackageName())) {
				// With a single activity in the task, that activity is relaunched with we_login
				// set and CLEAR_TOP.
				if (rti.numActivities == 1) {
					intent.setClassName(getPackageName(), rti.topActivity.getClassName());
					startActivity(intent);
					return;
				}
				// With several activities and no kick, nothing is launched at all.
				if (!this.isKicked) return;
				// When kicked, the task's base activity is restarted, and CLEAR_TOP removes the
				// activities above it when it is already in the task.
				intent.setClassName(getPackageName(), rti.baseActivity.getClassName());
				startActivity(intent);
				return;
			}
		}
		// No matching task was found, so the login screen is opened directly.
		intent.setClass(this, CMLoginUI.class);
		startActivity(intent);
	}
	@Override
	public void onBackPressed() {
		// A null intent means the caller receives code 3 with no data.
		setResult(RESPONSE_WE_AUTHORIZATION, null);
		super.onBackPressed();
	}


	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.confirm: {
				if (TextUtils.isEmpty(CMSettings.GetInstance().GetSID())) {
					startLogin(this);
				} else {
					Intent intent = new Intent();
					Map<String, String> map = CMGlobal.getInstance().createMapForWE();
					Bundle bundle = new Bundle();
					// The cast throws if the Map returned by createMapForWE is not Serializable.
					bundle.putSerializable("message", (Serializable)map);
					intent.putExtras(bundle);
					setResult(RESPONSE_WE_AUTHORIZATION, intent);
					finish();
				}
			}
			break;
			default:
		}
	}
}
