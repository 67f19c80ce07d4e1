/*
 * Downloads an application update through CMUpdate and shows its percentage on a progress bar. On
 * success it opens the downloaded file in the package installer and closes itself. A download
 * starts only when the global update URL is empty at creation or when a new intent arrives, and
 * even then only if the intent's bAsk extra is false.
 */
package com.soldenor.mlplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soldenor.mlplayer.business.CMUpdate;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.zyhy.R;

import java.io.File;

public class CMUpdateUI extends BaseActivity implements IMCommon.IMUpdateDataListener {

	private CMUpdate mUpdate = null;
	private ProgressBar m_pProgress = null;
	private TextView percent = null;
	private View.OnClickListener mUpdateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Update();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.update);

        setTitle(R.string.up_title);
		percent = (TextView) findViewById(R.id.percent);
		m_pProgress = (ProgressBar) findViewById(R.id.progress);
		// The percentages from OnUpdateDataProgress map directly onto this 0 to 100 range.
		m_pProgress.setMax(100);
		m_pProgress.setProgress(0);

		if (CMGlobal.getInstance().GetUpdateUrl().length() <= 0) {
			StartUpdate();
		}
	}

	@Override
	protected void onDestroy() {
		if (mUpdate != null) {
			mUpdate.Cancel();
			mUpdate = null;
		}
		super.onDestroy();
	}

	@Override
	public void finalize() {
		if (mUpdate != null) {
			mUpdate.Cancel();
			mUpdate = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the old one, so StartUpdate reads its bAsk extra.
		setIntent(intent);
		StartUpdate();
	}
	private void StartUpdate(){
		// bAsk defaults to true, so without the extra nothing is downloaded here.
		boolean bAsk = getIntent().getBooleanExtra("bAsk", true);
		if (!bAsk) {
			Update();
		}
	}
	private void Update() {
		// Created once with this activity as listener and reused on later calls.
		if (mUpdate == null) {
			mUpdate = new CMUpdate(this);
		}
		if (mUpdate.Update()) {

		}
	}
	@Override
	public void OnUpdateDataProgress(int nPercent){
        m_pProgress.setProgress(nPercent);
        percent.setText(String.format(getString(R.string.progress), nPercent));
	}
	@Override
	public void OnUpdateDataFinish(int Result){
		// Result 0 opens the file at GetPathName with the package-archive MIME type. Result -1
		// shows the network-disconnected message, and any other code shows the generic failure
		// message.
		if(Result == 0){
			String sPathName = mUpdate.GetPathName();
			Intent result = new Intent(Intent.ACTION_VIEW);
			result.setDataAndType(Uri.fromFile(new File(sPathName)),
					"application/vnd.android.package-archive");
			startActivity(result);
			finish();
		}else if(Result == -1){
			Toast.makeText(this, getString(R.string.netdisconnect), Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(this, getString(R.string.up_failure), Toast.LENGTH_LONG).show();
		}
	}
}
