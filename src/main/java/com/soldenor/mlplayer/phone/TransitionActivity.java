/*
 * Turns a push-message command into a screen: onCreate reads a command type and key from the
 * launching intent's bundle, picks a matching detail fragment and hands it to DetailActivity
 * through PushFragmentToDetails, then finishes itself. Before some fragments are built, the
 * related cached item in the shared CMGlobal singleton is cleared. The item_category command
 * instead clears a stored update date, stops CMBackService and restarts CMLoginUI. Types with no
 * fragment show an error toast unless the type is notice.
 */
package com.soldenor.mlplayer.phone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMBackService;
import com.soldenor.mlplayer.CMBrowserNewFragment;
import com.soldenor.mlplayer.CMCourseInfoFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMLoginUI;
import com.soldenor.mlplayer.CMQDetailFragment;
import com.soldenor.mlplayer.CMSurveyMedelFragment;
import com.soldenor.mlplayer.CMWmlFragment;
import com.soldenor.mlplayer.train.CMApplyInfoFragment;
import com.soldenor.mlplayer.train.CMAuditFragment;
import com.soldenor.mlplayer.train.CMMyTrainTabStripFragment;
import com.soldenor.mlplayer.train.CMSignInfoFragment;
import com.soldenor.zyhy.R;

/**
 * 输入类型->TransitionActivity
 * 命令类型cmdType：
 * course 课程编号
 * exam 测试编号
 * survey 调查编号
 * notice 通知公告编号
 */
public class TransitionActivity extends BaseActivity {

    /**
     * Holds the intent's "bundle" extra; it must be present, because onCreate calls getString on
     * it without a null check.
     */
    private Bundle bundle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ui_transition);
        initLoading();
        // 推送页面跳转转发
        bundle = getIntent().getBundleExtra("bundle");

        String cmdType = bundle.getString("cmdtype");
        String cmdID = bundle.getString("cmdkeys");

        BaseFragment detailFragment = null;
        // cmdType must be non-null, since a switch on a String throws for null; any type without a
        // case leaves detailFragment null and falls to the toast check below.
        switch (cmdType) {
            case "position_course":
                detailFragment = CMBrowserNewFragment.newInstance(-2, getString(R.string.mywork));
                break;
            case "signin":
                // Each case that clears a CMGlobal field does so before newInstance, so an item
                // left from an earlier screen is not in shared state when the fragment for cmdID
                // is created.
                CMGlobal.getInstance().mTrainUIData.signinItem = null;
                detailFragment = CMSignInfoFragment.newInstance(cmdID, 1, -1);
                break;
            case "apply":
                CMGlobal.getInstance().mTrainUIData.applyItem = null;
                detailFragment = CMApplyInfoFragment.newInstance(cmdID, 1, -1);
                break;
            case "trainclass":
                detailFragment = CMMyTrainTabStripFragment.newInstance(cmdID, 1, false);
                break;
            case "news":
                detailFragment = CMWmlFragment.newInstance(cmdID, null, null, "news");
                break;
            case "course":
                CMGlobal.getInstance().mBrowserUIData.item = null;
                detailFragment = CMCourseInfoFragment.newInstance(-1, cmdID, 1);
                break;
            case "exam":
                CMGlobal.getInstance().mExamExeciseUIData.examelist = null;
                CMGlobal.getInstance().mExamExeciseUIData.examitem = null;
                // Exam and survey both use CMSurveyMedelFragment and differ only in the second
                // argument, 3 here and 1 for survey.
                detailFragment = CMSurveyMedelFragment.newInstance(1, 3, cmdID, null);
                break;
            case "survey":
                CMGlobal.getInstance().mExamExeciseUIData.surveyitem = null;
                detailFragment = CMSurveyMedelFragment.newInstance(1, 1, cmdID, null);
                break;
            case "audit_train_apply":
                detailFragment = CMAuditFragment.newInstance();
                break;
            case "audit_train_vacate":
                detailFragment = CMAuditFragment.newInstance(CMAuditFragment.MODE_VACATE);
                break;
            // This branch returns early, so neither the detail push nor the error toast below runs
            // for it.
            case "item_category":
                // 重新打开应用则更新数据
                SharedPreferences spf = getSharedPreferences("cat_info", 0);
                // commit writes synchronously, so the empty update date is stored before the
                // service is stopped and the login screen restarts.
                spf.edit().putString("update_date", "").commit();
                Intent intent = new Intent();
                intent.setClass(this, CMBackService.class);
                stopService(intent);
                intent = new Intent();
                intent.setClass(this, CMLoginUI.class);
                // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing CMLoginUI in the
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                finish();
                return;
            case "qa":
                CMGlobal.getInstance().mQaUIData.item = null;
                detailFragment = CMQDetailFragment.newInstance(cmdID);
                break;
            default:
                break;
        }

        if (detailFragment != null) {
            PushFragmentToDetails(detailFragment);
        } else {
            // notice 类型不提示错误
            if (!"notice".equalsIgnoreCase(cmdType)) {
                Toast.makeText(this, getString(R.string.getpushmessagerror), Toast.LENGTH_SHORT).show();
            }
        }
        // Reached by every path except item_category, so the activity always closes after routing;
        // PushFragmentToDetails has already called finish by then.
        finish();
    }

    public void pushFail() {
        Toast.makeText(this, getString(R.string.getpushmessagerror), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void PushFragmentToDetails(BaseFragment frg) {
        Intent intent = new Intent();
        intent.setClass(this, DetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("hash", frg.hashCode());
        CMGlobal.getInstance().mDetailFragment = frg;
        this.startActivity(intent);
        disappearJumpEffect();
    }

    public void disappearJumpEffect() {
        this.finish();
        // Passing 0 for both animations right after finish turns off the window transition for
        // this switch to DetailActivity.
        this.overridePendingTransition(0, 0);
    }
}
