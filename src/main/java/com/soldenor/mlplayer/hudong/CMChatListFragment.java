package com.soldenor.mlplayer.hudong;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.PageFragment;
import com.soldenor.mlplayer.train.CMMyTrainTabStripFragment;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

public class CMChatListFragment extends PageFragment implements CMChatList.IMChatListListener,BaseActivity.OnFragmentResultListener  {
	CMChatList mChatList = null;
	MyListAdapter mAdapter = null;
	XRecyclerView mListView = null;
	float xScale = 0;
	TextView textView = null;
	private int mode=0;	//0--正常；1--分享
	public static CMChatListFragment newInstance() {
		CMChatListFragment fragment = new CMChatListFragment();
		return fragment;
	}
	
	public CMChatListFragment() {
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.ui_interactivelist, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getParentFragment().getArguments()!=null)
			mode=getParentFragment().getArguments().getInt("mode");
		mListView=(XRecyclerView)getView().findViewById(R.id.list);
		textView=(TextView)getView().findViewById(R.id.browser_nullp);
		
		if(mode==0)
			textView.setText(R.string.chat_nothing);
		else
			textView.setText(R.string.chat_nothing1);
		textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.list_chatempty_fg, 0, 0);
		if (mAdapter == null) {
			mAdapter = new MyListAdapter();
		}
		mListView.removeItemDecoration();
		mListView.setAdapter(mAdapter);
		mListView.setmIXListViewListener(mAdapter);
		if (mChatList == null) mChatList = CMChatList.getInstance();
		mChatList.SetListener(this);
		//首次刷新，获取已有内容
		mListView.post(new Runnable() {
			@Override
			public void run() {
				if(mListView!=null)
				mListView.refreshData();
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 0, 0, R.string.delete);
		menu.add(0, 1, 0, R.string.cancel);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getItemId() == 0) {
			int position = mAdapter.position-1;
			mChatList.remove(position);
			mAdapter.notifyItemRemoved(position);
		}
		return false;
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		if(mAdapter!=null)
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		if (mChatList != null) mChatList.SetListener(null);
		super.onDestroy();
	}

	@Override
	public void onLoaded(int Result) {
		if(getView()!=null)
		{
			cancelWait();
			mListView.finishLoad(Result);
			if(mAdapter.getItemCount()==1)
				textView.setVisibility(View.VISIBLE);
			else
				textView.setVisibility(View.GONE);
			if(!mChatList.isConnected)
			{
				textView.setText(R.string.networkerr);
			}
			else
			{
				textView.setText(R.string.chat_nothing);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onMessageChanged(int Result) {
		if(getView()!=null)
		{
			cancelWait();
			if (getActivity() instanceof CMMainUI) {
				((CMMainUI)getActivity()).updateInfoCount();
			}
			mListView.finishLoad(Result);
			if(mAdapter.getItemCount()==1)
				textView.setVisibility(View.VISIBLE);
			else
				textView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSelected() {
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
			if(mAdapter.getItemCount()==1)
				textView.setVisibility(View.VISIBLE);
			if (getActivity() instanceof CMMainUI) {
				((CMMainUI)getActivity()).updateInfoCount();
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		if (getActivity() instanceof CMMainUI) {
			((CMMainUI)getActivity()).setInfoListener();
		}
		if(mListView!=null)
		{
			unregisterForContextMenu(mListView);
			mListView.setAdapter(null);
			mListView = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		 if (isVisibleToUser && getParentFragment()!=null&&getParentFragment() instanceof CMInteractiveFragment) {
			 ((CMInteractiveFragment)getParentFragment()).currentInnerFragment = this;
         }
	}
	/**点击actionbar选中该页时，滚动到顶部*/
	@Override
	public void selectFirstOfList() {
		super.selectFirstOfList();
		if(mListView!=null&&mAdapter.getItemCount()>0)
			mListView.smoothScrollToPosition(0);
	}
	
	public class MyListAdapter extends RecyclerView.Adapter<XRecyclerView.ViewHolder> implements XRecyclerView.IXListViewListener {
		public static final int VIEW_TYPE_CONTENT = 1;//内容
		public static final int VIEW_TYPE_HEAD = 2;//头部搜索
		public int position=-1;
		EditText editText=null;
		private XRecyclerView.OnItemClickListener onItemClickListener = null;
		private XRecyclerView.OnItemLongClickListener onItemLongClickListener = null;

		public MyListAdapter(){
			onItemClickListener = new XRecyclerView.OnItemClickListener() {
				@Override
				public void onItemClick(View v, int position) {
					final CMChat chat=(CMChat) getItem(position-1);
					if(chat!=null)
					{
						if (mode==0)
						{
							if(chat.isAdminChat()) {
								BaseFragment gcf = CMAdminMessageFragment.newInstance(position-1);
								((BaseActivity)getActivity()).PushFragmentToDetails(gcf);
							}
							else if (chat.trainId!=null&&chat.trainId.length()!=0){
								BaseFragment mFragment = CMMyTrainTabStripFragment.newInstance(chat.trainId,1,true);
								((BaseActivity)getActivity()).PushFragmentToDetails(mFragment);
								
							}
							else {
								CMChatFragment fragment=null;
								if(chat.isGroupChat()) {
									fragment = CMChatFragment.newInstance(1,null,new RoomInfoWrap(chat));
									((BaseActivity)getActivity()).startDialogFragmentForResult(fragment,10,CMChatListFragment.this);
								}
								else {
									fragment = CMChatFragment.newInstance(0,chat.to.jid,null);
									((BaseActivity)getActivity()).startDialogFragmentForResult(fragment,10,CMChatListFragment.this);
								}
								
							}
						}
						else{
							if(!chat.isAdminChat())
							{
								final Bundle bd=getParentFragment().getArguments();
								final boolean isQAShare = bd.containsKey("qaimage");
								String imagestr=bd.getString("image");
								String desc;
								if (bd.containsKey("desc")){
									desc = bd.getString("desc");
								}else{
									desc =bd.getString("question");
								}
								String title ;
								if (bd.containsKey("title")){
									title = bd.getString("title");
								}else{
									title = getString(R.string.qadetail, bd.getString("name"));
								}
								

								editText=DialogUtils.createShareDialog(getActivity(),
										imagestr,
										isQAShare?R.drawable.image_chatqashare_fg:R.drawable.image_defcoursebig_fg,
										title,
										isQAShare?desc:null,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {
												if(editText!=null)
												{
												    if (chat.trainId!=null&&chat.trainId.length()!=0)
												    {//培训会话直接发送分享消息
                                                        if( chat.isLoaded()){
                                                            chat.SendShareMessage(bd);
                                                            toastShow(R.string.share_success);
                                                            finish();
                                                        }
                                                    }
                                                    else
                                                    {
                                                        if(chat.isGroupChat())
                                                        {
                                                            CMChatFragment fragment = CMChatFragment.newInstance(1,null,new RoomInfoWrap(chat));
                                                            Bundle bundle=fragment.getArguments();
                                                            bundle.putAll(getParentFragment().getArguments());
                                                            bundle.putString("content",(!editText.getText().toString().equalsIgnoreCase("")&&editText.getText()!=null)?editText.getText().toString():"");
                                                            bundle.putInt("mode", 1);
                                                            ((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
                                                            finish();
                                                        }
                                                        else
                                                        {
                                                            CMChatFragment fragment = CMChatFragment.newInstance(0, chat.to.jid, null);
                                                            Bundle bundle=fragment.getArguments();
                                                            bundle.putAll(getParentFragment().getArguments());
                                                            bundle.putString("content",(!editText.getText().toString().equalsIgnoreCase("")&&editText.getText()!=null)?editText.getText().toString():"");
                                                            bundle.putInt("mode", 0);
                                                            ((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
                                                            finish();
                                                        }
                                                    }

												}
											}
										}, null);
							}
						}	
					}
				}
			};

			onItemLongClickListener = new XRecyclerView.OnItemLongClickListener() {
				@Override
				public void onItemLongClick(View v, int position) {
					MyListAdapter.this.position=position;
				}
			};

		}

		@Override
		public XRecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			XRecyclerView.ViewHolder holder=null;
			if (viewType==VIEW_TYPE_CONTENT)
			{
			    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_chat, parent, false);
				holder = new ContentHolder(v, onItemClickListener, onItemLongClickListener);
			}
			else {
				View head = LayoutInflater.from(getActivity()).inflate(R.layout.ui_interactive_search_top,mListView,false);
				holder = new HeadHolder(head);
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(XRecyclerView.ViewHolder holder, final int position) {
		    if (holder instanceof ContentHolder)
		    {
		        ContentHolder contentHolder = (ContentHolder) holder;
                CMChat item=(CMChat) getItem(position-1);
                item.updateMe();
                CMUser user=CMUserList.getInstance().getItem(item.to.jid);
                if(user!=null)
                    item.to=user;
                contentHolder.textView.setText(Utils.splitFromFullname(item.to.name));
                    contentHolder.imageView.getHierarchy().
                            setPlaceholderImage(getActivity().getResources().getDrawable(item.isGroupChat()?
                            R.drawable.image_defgroup_fg:item.isAdminChat()?R.drawable.image_chatadmin_fg:R.drawable.image_defuser_fg)
                                    ,ScalingUtils.ScaleType.FIT_CENTER
                            );
                contentHolder.imageView.setImageURI(Uri.parse(item.to.portrait),getActivity());
                if (item.count != 0) {
                    if (item.count>99)
                    {
                        contentHolder.button.setText(R.string.largenum);
                    }
                    else
                    {
                        contentHolder.button.setText(""+item.count);
                    }
                    contentHolder.button.setVisibility(View.VISIBLE);
                }
                else {
                    contentHolder.button.setVisibility(View.GONE);
                }

                contentHolder.content.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                String prepMsg=item.preparedMsg;
                if(prepMsg!=null&&!prepMsg.equals("")){
                    contentHolder.content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_prepmsg,0,0,0);
                    contentHolder.content.setText(FaceUtils.getInstance(getActivity()).
                            addSpan(getActivity(), prepMsg,(int)contentHolder.content.getTextSize()));
                }
                else if(item.GetItemCount() !=0)
                {
                    CMMessage cmMessage= item.GetItem(item.GetItemCount() - 1);
                    contentHolder.showTime.setText(Utils.timeShowCompareNowMain(cmMessage.timestamp,getActivity()));
                    String str="";
                    if (item.isAdminChat())
                        str=CMAdminMessageList.getMessageContent(cmMessage.admin, getActivity());
                    else if(cmMessage.body!=null&&!cmMessage.body.equals(""))
                        str=cmMessage.body;
                    else if(cmMessage.share!=null)
                        str=cmMessage.share.title;
                    else if(cmMessage.send!=null)
                        str=getString(R.string.showimage);
                    else if(cmMessage.shareQA!=null)
                        str=getString(R.string.qadetail,cmMessage.shareQA.questioner);
                    if (item.isAdminChat()) {
                        contentHolder.content.setText(Html.fromHtml(str != null ? str : ""));
                    } else {
                        contentHolder.content.setText(FaceUtils.getInstance(getActivity()).
                                addSpan(getActivity(), str,(int)contentHolder.content.getTextSize()));
                    }
                }
                else
                    contentHolder.content.setText("");

            }
		}

		@Override
		public int getItemCount() {
			return mChatList == null ? 1 : mChatList.GetItemCount()+1;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0?VIEW_TYPE_HEAD:VIEW_TYPE_CONTENT;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public Object getItem(int position) {
			return mChatList.GetItem(position);
		}

		@Override
		public void onRefresh() {
			if(!mChatList.Load()) {
				mListView.finishLoad(0);
			}
			if(mAdapter.getItemCount()==1)
				textView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadMore() {
			if (mChatList.RequestMore()) {
			}
		}

		@Override
		public boolean hasMore() {
			return !mChatList.IsEnd();
		}

        public class ContentHolder extends XRecyclerView.ViewHolder {
            TextView textView, showTime, content, button;
            SimpleDraweeView imageView;

            public ContentHolder(View itemView, XRecyclerView.OnItemClickListener onClickListener, XRecyclerView.OnItemLongClickListener onLongClickListener) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.textview);
                imageView = (SimpleDraweeView) itemView.findViewById(R.id.defaultimage);
                showTime = (TextView) itemView.findViewById(R.id.showtime);
                content = (TextView) itemView.findViewById(R.id.content);
                button = (TextView) itemView.findViewById(R.id.sessionnum);
                if (mode == 0)
                    itemView.setOnCreateContextMenuListener(CMChatListFragment.this);
                onItemClickListener = onClickListener;
                onItemLongClickListener = onLongClickListener;
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }
        }


        public class HeadHolder extends XRecyclerView.ViewHolder {
			LinearLayout layout = null;

			public HeadHolder(View itemView) {
				super(itemView);
				layout = (LinearLayout) itemView.findViewById(R.id.messageSearch);
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((CMInteractiveFragment) getParentFragment()).goSearchAnim(new BaseFragment.OnSearchClick() {
							@Override
							public void searchClick() {
								CMInteractiveSearchFragment fragment;
								if (mode == 0) {
									fragment = CMInteractiveSearchFragment.newInstance(0, null);
									((BaseActivity) getActivity()).PushFragmentToDialogs(fragment);
								} else {
									final Bundle bundle = getParentFragment().getArguments();
									fragment = CMInteractiveSearchFragment.newInstance(1, bundle);
									((BaseActivity) getActivity()).startFragmentForResultToDialogs(fragment, 1, (CMInteractiveFragment) getParentFragment());
								}
							}
						});
					}
				});
			}
		}

	}
}
