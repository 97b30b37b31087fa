/*
 * Shows the user's messages fetched through a Retrofit service that returns an RxJava Observable.
 * init builds the request with getMessages and the parameter "0", then subscribes with work on IO
 * threads and results on the main thread. A successful reply replaces the contents of messageList,
 * the same list given to MessageAdapter, and notifyDataSetChanged redraws the rows. Tapping a row
 * copies that message into a UserMessageTable and opens the detail screen.
 */
package com.brilevan.ucanwell.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.adapter.MessageAdapter;
import com.brilevan.ucanwell.db.UserMessageTable;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.zigbee.result.MessageData;
import com.brilevan.ucanwell.zigbee.result.MessageResult;
import com.brilevan.ucanwell.zigbee.retrofit.ParamsHelper;
import com.brilevan.ucanwell.zigbee.retrofit.ServiceGenerator;
import com.brilevan.ucanwell.zigbee.retrofit.UCanWellService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@EActivity(R.layout.activity_message)
public class MessageActivity extends BaseActivity {
	@ViewById(R.id.iv_back)
	ImageView ivBack;
	
	@ViewById(R.id.lv)
	ListView lvMessage;
	
	@ViewById(R.id.empty)
	LinearLayout llEmpty;
	
	private MessageAdapter mAdapter;

	/**
	 * This list object is handed to the adapter. The handlers clear and refill it in place and
	 * never reassign it.
	 */
	private List<MessageData> messageList = new ArrayList<MessageData>();
	
	private UCanWellService uCanWellService = ServiceGenerator.createService(UCanWellService.class);
	
	private Observable<MessageResult> messageObservable = null;

	@Override
	public void onClick(View v) {
	    Intent intent = new Intent();
		switch(v.getId()){
    		case R.id.iv_back:
    	        this.finish();
    	        break;
    		case R.id.tv_scan_to_add:
    			intent.setClass(this, ScanActivity_.class);
    	        startActivity(intent);
    			break;
	        default:
	            break;
        }
	}
	
	@Override
	protected void initViews() {
        
	}
	@Override
	protected void initEvents() {
        
    }
	
	@AfterViews
	public void init() {
	    MyApp.getInstance().getCurrentUser();
	    messageObservable = uCanWellService.getMessages(ParamsHelper.buildGetMessageParams("0"));
	    if(messageObservable != null) {
	        // Subscribing before mAdapter exists works because results are posted to the main
	        // thread, which handles them only after init has returned.
	        messageObserveOn();
	    }
	    mAdapter = new MessageAdapter(this, messageList);
	    lvMessage.setAdapter(mAdapter);
	    // A row opens its message in the detail screen.
	    lvMessage.setOnItemClickListener((parent, view, position, id) -> {
	        // The row position indexes messageList directly, so the list and the adapter's rows
	        // must stay in the same order.
	        MessageData data = messageList.get(position);
	        UserMessageTable message = new UserMessageTable();
	        message.setTitle(data.title);
	        message.setContent(data.content);
	        // ctime is epoch seconds as text; the detail screen takes milliseconds
	        message.setReceiveTime(Long.parseLong(data.ctime) * 1000);
	        MessageDetailActivity_.intent(this).extra(MessageDetailActivity.EXTRA_KEY_DATA, message).start();
	    });
        ivBack.setOnClickListener(this);
	    
	}
	
	public void messageObserveOn() {
        // The request runs on an IO thread, and both callbacks run on the main thread, so
        // messageListResult and netFailure can touch views.
        addNetSubscription(messageObservable.observeOn(AndroidSchedulers.mainThread()).
        subscribeOn(Schedulers.io()).
        subscribe(result -> messageListResult(result), // onNext
                throwable -> netFailure(throwable)));  // onError
    }
	
	public void messageListResult(MessageResult messageResult) {
	    // A non-zero errcode or null data is only logged, and the list keeps its old rows. An
	    // empty array clears the list and shows the no-message toast.
	    if(messageResult.errcode == 0) {
	        if(messageResult.data != null) {
	            if(messageResult.data.length > 0) {
	                // Arrays.asList gives a fixed-size view of the array. Its items are copied
	                // into messageList, which stays the adapter's growable list.
	                List<MessageData> msgList= Arrays.asList(messageResult.data);
	                messageList.clear();
	                messageList.addAll(msgList);
	                mAdapter.notifyDataSetChanged();
	                
	            } else {
	                messageList.clear();
	                mAdapter.notifyDataSetChanged();
	                ToastUtils.showToast(R.string.no_message);
	            }
	        } else {
	            Debugger.logD(TAG, "No data");
	        }
	    } else {
	        Debugger.logD(TAG, "error");
	    }
	}
	
	/**
	 * On failure the list keeps whatever rows it already had, and only the toast reports the
	 * error.
	 */
	public void netFailure(Throwable e) {
        // Some errors carry no message; fall back to the error itself
        ToastUtils.showToast(e.getMessage() != null ? e.getMessage() : e.toString());
    }
}
