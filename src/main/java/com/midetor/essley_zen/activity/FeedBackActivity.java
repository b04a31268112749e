/*
 * Feedback form that fills one Feedback object in place and sends it on commit. Text watchers copy
 * the contact and content fields into the object as the user types. The three type buttons set its
 * type and highlight the chosen button. Commit sends the object through NetWorkUtil.feedback, and
 * every result hook closes the screen. Fields the user never touched keep whatever defaults
 * Feedback gives them.
 */
package com.midetor.essley_zen.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.midetor.essley_zen.R;
import com.midetor.essley_zen.base.BaseActivity;
import com.midetor.essley_zen.base.BaseResult;
import com.midetor.essley_zen.network.DefaultObserver;
import com.midetor.essley_zen.network.bean.Feedback;
import com.midetor.essley_zen.util.NetWorkUtil;
import com.midetor.spplibrary.Command;

public class FeedBackActivity extends BaseActivity {
    /**
     * One instance for the life of the activity, updated in place by the watchers and updateType
     * and sent as is by each commit.
     */
    private Feedback feedBack = new Feedback();

    private ImageButton mBack;

    private Button mType1;
    private Button mType2;
    private Button mType3;
    private Button mCommit;

    private EditText mContact;
    private EditText mContent;


    @Override
    public int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    public void receiveCommandA(Command command) {

    }

    @Override
    public void sppConnectedA(String name, String address) {

    }

    @Override
    public void sppDisconnectedA() {

    }

    @Override
    public void init() {

        mBack = findViewById(R.id.back);

        mType1 = findViewById(R.id.type1);
        mType2 = findViewById(R.id.type2);
        mType3 = findViewById(R.id.type3);
        mCommit = findViewById(R.id.commit);

        mContact = findViewById(R.id.contact);
        mContent = findViewById(R.id.content);

        // The activity is the click listener; onClick calls the base handler first and then
        // dispatches on the view id.
        mBack.setOnClickListener(this);
        mType1.setOnClickListener(this);
        mType2.setOnClickListener(this);
        mType3.setOnClickListener(this);
        mCommit.setOnClickListener(this);

        mContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // afterTextChanged runs on every edit, so the field always holds the full current
                // text, including an empty string after the user clears it.
                feedBack.feedContent = editable.toString();
            }
        });

        mContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                feedBack.feedContact = editable.toString();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.type1:
                updateType(1);
                break;
            case R.id.type2:
                updateType(2);
                break;
            case R.id.type3:
                updateType(3);
                break;
            case R.id.commit:
                // The form is sent without any checks, so an unpicked type or empty text goes out
                // as it stands; the bindToLifecycle() transformer is passed along with the
                // observer.
                NetWorkUtil.feedback(feedBack, new DefaultObserver<BaseResult<String>>()  {
                    // All three hooks call finish, so the screen closes on failure just as on
                    // success.
                    @Override
                    protected void onSuccess(BaseResult<String> t) {
                        super.onSuccess(t);
                        finish();
                    }

                    @Override
                    protected void onFailed(int code, String message) {
                        super.onFailed(code, message);
                        finish();
                    }

                    @Override
                    protected void onCompleted() {
                        super.onCompleted();
                        finish();
                    }
                }, bindToLifecycle());
                break;
        }
    }

    /**
     * Resets all three buttons to the grey shape and gives only the chosen one the normal shape,
     * so exactly one is highlighted. For example, updateType(2) highlights type2 and greys types 1
     * and 3, and the number itself is stored as the feedback type.
     */
    private void updateType(int current){
        int id1 = R.drawable.button_shape_grey;
        int id2 = R.drawable.button_shape_grey;
        int id3 = R.drawable.button_shape_grey;

        if (current == 1) {
            id1 = R.drawable.button_shape;
        } else if (current == 2) {
            id2 = R.drawable.button_shape;
        } else if (current == 3) {
            id3 = R.drawable.button_shape;
        }

        feedBack.feedType = current;

        mType1.setBackgroundResource(id1);
        mType2.setBackgroundResource(id2);
        mType3.setBackgroundResource(id3);

    }
}
