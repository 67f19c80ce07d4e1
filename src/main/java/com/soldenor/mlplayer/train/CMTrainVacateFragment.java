/*
 * A form for a leave (vacate) request on the training item held in CMGlobal's
 * mTrainUIData.mytrainItem; the page closes at once if that item is null. While the user types, a
 * counter shows the current length against MAX_EMS and warns when the limit is passed. On commit,
 * the trimmed text goes to item.Vacate and the button is disabled. The item reports back through
 * OnRequestFinish, which re-enables the button, closes the page on result 0 and shows the result
 * message.
 */
package com.soldenor.mlplayer.train;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.zyhy.R;

public class CMTrainVacateFragment extends BaseFragment implements IMCommon.IMSimpleResultListener  {
    /**
     * Used only for the counter text and the over-length toast.
     */
    private static final int MAX_EMS = 200;
    private TMyTrainItem item = null;
    private EditText mEdit = null;
    private Button mBtnCommit = null;
    private TextView mTextEms = null;

    public static CMTrainVacateFragment newInstance() {
        Bundle args = new Bundle();
        CMTrainVacateFragment fragment = new CMTrainVacateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ui_train_vacate, container, false);
        mEdit = (EditText) rootView.findViewById(R.id.EditSuggestion);
        mBtnCommit = (Button) rootView.findViewById(R.id.BtnOk);
        mTextEms = (TextView) rootView.findViewById(R.id.edittext);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        item = CMGlobal.getInstance().mTrainUIData.mytrainItem;
        if (item == null) {
            finish();
            return;
        }

        // Registers this fragment as the simple-result listener, so the outcome of Vacate arrives
        // in OnRequestFinish.
        item.SetListener(null, this);


        setTitle(R.string.train_vacate_edit_title);
        setLeftBack();

        // The counter starts at 0 of MAX_EMS before any text is entered.
        mTextEms.setText(Html.fromHtml(getString(R.string.content_continue, 0,MAX_EMS)));
        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit. At 201 characters the counter shows 201 against 200, and
                // the toast repeats on each further edit while the text stays too long.
                mTextEms.setText(Html.fromHtml(getString(R.string.content_continue, s.length(),MAX_EMS)));
                if (s.length()>MAX_EMS){
                    toastShow(String.format(getString(R.string.content_over),MAX_EMS));
                }

            }
        });

        mBtnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so input that is only spaces counts as empty and is
                // rejected.
                String edit = mEdit.getText().toString().trim();
                if (TextUtils.isEmpty(edit)) {
                    toastShow(R.string.train_vacate_edit_empty1);
                } else {
                    item.Vacate(edit);
                    // Disabled so the request cannot be sent twice; OnRequestFinish enables it
                    // again.
                    v.setEnabled(false);
                }

            }
        });

    }

    @Override
    public void OnRequestFinish(int Result) {
        if (getView() != null) {
            mBtnCommit.setEnabled(true);
            // Result 0 is success: toastStr gets commit_success and the page closes.
            // showCallbackMsg runs for every result.
            if (Result == 0) {
                toastStr = getString(R.string.commit_success);
                finish();
            }

            showCallbackMsg(Result);

        }

    }
}
